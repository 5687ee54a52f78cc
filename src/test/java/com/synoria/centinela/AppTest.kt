/*
 * Robolectric tests of the app shell and its native module. Each test opens the activity with
 * abrir, calls module functions by name with call, and checks the returned values or the intents
 * the app starts. The tests cover the state map and the main component, the back button at two
 * Android versions, the device id and stored values, and the settings screens the module opens.
 * Where a test changes Build.VERSION.SDK_INT, it sets it back to 35 before it asserts.
 */
package com.synoria.centinela

import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.synoria.centinela.nativo.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest : Anfitrion() {
    @Test
    fun arrancaYMuestraMainConElModulo() {
        val (actividad, modulo) = abrir()
        assertEquals("main", host.component)
        val estado = modulo.call("estado") as Map<*, *>
        assertEquals(false, estado["centinela"])
        // estado reports the SDK level the app sees. 35 is the level these tests run at unless
        // they set SDK_INT themselves.
        assertEquals(35, estado["android"])
        assertTrue(estado.containsKey("pantallaCompleta"))
        assertFalse(actividad.get().isFinishing)
    }

    @Test
    fun atrasEnAndroid11MueveLaTareaAlFondo() {
        val (actividad, _) = abrir()
        // At SDK 30 a back press must leave the activity running, not finishing. At 35 the same
        // press finishes it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        actividad.get().onBackPressed()
        assertFalse(actividad.get().isFinishing)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        actividad.get().onBackPressed()
        assertTrue(actividad.get().isFinishing)
    }

    @Test
    fun datosDelDispositivo() {
        val (_, modulo) = abrir()
        // The id has 32 characters, and a second call must return the same string.
        val id = modulo.call("idDispositivo") as String
        assertEquals(32, id.length)
        assertEquals(id, modulo.call("idDispositivo"))
        // A key that was never saved reads as null. A saved value reads back unchanged.
        assertNull(modulo.call("leerDato", "destello"))
        modulo.call("guardarDato", "destello", "no")
        assertEquals("no", modulo.call("leerDato", "destello"))
        // With nothing saved, seguidos gives an empty JSON array as text. guardarSeguidos stores
        // the JSON string as given.
        assertEquals("[]", modulo.call("seguidos"))
        modulo.call("guardarSeguidos", """["sensor-1"]""")
        assertEquals("""["sensor-1"]""", modulo.call("seguidos"))
        // Neither an http URL nor a blank key stores a server, so servidorUrl is still null after
        // both calls. Only https with a non-blank key is kept.
        modulo.call("configurarServidor", "http://localhost", "clave")
        modulo.call("configurarServidor", "https://localhost", " ")
        assertNull(Preferencias.servidorUrl(app))
        modulo.call("configurarServidor", "https://localhost", "clave")
        assertEquals("https://localhost", Preferencias.servidorUrl(app))
    }

    @Test
    fun abrenLosAjustesDeEstaApp() {
        val (_, modulo) = abrir()
        val paquete = Uri.parse("package:com.synoria.centinela")
        mapOf(
            "abrirAjustesPantallaCompleta" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "abrirAjustesSobreOtrasApps" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "pedirSinOptimizarBateria" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "abrirAjustesInstalar" to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "abrirAjustesApp" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        ).forEach { (funcion, accion) ->
            modulo.call(funcion)
            // Each call must start exactly one activity. nextStartedActivity consumes it, so the
            // next turn of the loop reads the next intent.
            val pedido = shadowOf(app).nextStartedActivity
            assertEquals(accion, pedido.action)
            assertEquals(paquete, pedido.data)
        }
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from SDK 34. At 33 the module opens
        // the app's notification settings instead and names the package in EXTRA_APP_PACKAGE
        // rather than in a URI.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        modulo.call("abrirAjustesPantallaCompleta")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        val pedido = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, pedido.action)
        assertEquals("com.synoria.centinela", pedido.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
