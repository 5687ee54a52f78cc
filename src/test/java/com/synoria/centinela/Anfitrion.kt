/*
 * The host's part for the tests: starts the app as Android does, reaches CentinelaNativo from the
 * React host as JavaScript would, runs the services the app starts or stops, and waits for
 * promises while the main looper runs.
 */
package com.synoria.centinela

import android.app.Application
import android.app.Service
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import com.synoria.centinela.servidor.ServidorCentinela
import expo.modules.ExpoReactHost
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.modules.Module
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

open class Anfitrion {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val host get() = (app as ReactApplication).reactHost as ExpoReactHost
    val eventos = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    private val servicios = HashMap<String, ServiceController<Service>>()

    /** Launches MainActivity and gives CentinelaNativo, with a listener on each of its events. */
    fun abrir(): Pair<ActivityController<MainActivity>, Module> {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup()
        val modulo = host.modules.getValue("CentinelaNativo")
        listOf("onCentinela", "onLote", "onEstado", "onAlerta", "onToken").forEach { e ->
            modulo.addListener(e) { eventos += e to it }
        }
        return actividad to modulo
    }

    /** Starts and stops the services that the app asked for, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun servicios(): Map<String, ServiceController<Service>> {
        val sa = shadowOf(app)
        while (true) {
            val parado = sa.nextStoppedService ?: break
            servicios.remove(parado.component!!.className)?.destroy()
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            servicios.getOrPut(i.component!!.className) {
                Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create()
            }.withIntent(i).startCommand(0, 1)
        }
        return servicios
    }

    /** The app's process ends with the test: its services stop. */
    @After
    fun terminar() = servicios.values.forEach { it.destroy() }

    /** Waits, with the main looper running, until [condicion] holds. */
    fun hasta(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (!condicion() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no llegó a tiempo", condicion())
    }

    fun esperar(p: JsPromise): JsPromise = p.also { hasta { p.settled } }

    fun servidor(vararg ajustes: Pair<String, String>) = ServidorCentinela(Properties().apply {
        putAll(mapOf("puerto" to "0", "clave" to CLAVE, "nodos" to "nodo-01:codigo-01", "sesion_s" to "2"))
        putAll(ajustes)
    })

    companion object {
        const val CLAVE = "clave-de-prueba"
        /** Thresholds as JavaScript sends them: rest stays quiet, a 0.4 g shake at 3 Hz alarms. */
        val UMBRALES: Map<String, Any?> = mapOf(
            "HP" to 2.0, "STA" to 0.5, "LTA" to 20.0, "RATIO_AVISO" to 3.0, "RATIO_ALARMA" to 5.0,
            "AMP_MIN" to 0.01, "PGA" to 0.25, "SEG_AVISO" to 0.3, "SEG_ALARMA" to 1.0,
            "RATIO_FIN" to 1.5, "SEG_CALMA" to 3.0, "ALARMA_MIN" to 5.0, "ALARMA_MAX" to 30.0,
            "CALENT" to 1.0, "MOVIDO_G" to 0.3, "REARME" to 5.0, "TAU_MOVIDO" to 5.0,
            "GOLPE_G" to 2.0, "LTA_PISO" to 0.003,
        )
    }
}
