/*
 * The app's start under Robolectric, as Android starts it: the Application that the manifest
 * names, WorkManager initialized as the full app's startup provider does, then the launcher
 * activity. It prints what shows. Run: mvn -B -q test -Dtest=IniciarApp
 */
package com.synoria.centinela

import android.app.Activity
import androidx.work.Configuration
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Suppress("UNCHECKED_CAST")
    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        WorkManager.initialize(app, Configuration.Builder().build())
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val actividad = Robolectric.buildActivity(clase, lanzador).setup().get()
        val host = (app as ReactApplication).reactHost as ExpoReactHost
        println("Aplicación: ${app.javaClass.name}")
        println("Actividad: ${actividad.javaClass.name}, componente \"${host.component}\"")
        host.modules.forEach { (nombre, modulo) -> println("Módulo nativo: $nombre (${modulo.javaClass.name})") }
        println("CentinelaNativo.estado(): ${host.modules["CentinelaNativo"]?.call("estado")}")
    }
}
