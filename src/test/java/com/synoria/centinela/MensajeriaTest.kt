/*
 * Robolectric tests of the push-message service. recibir builds a RemoteMessage with the current
 * t, the caller's fields and, by default, a fixed firma, and hands it to onMessageReceived. The
 * tests read the notifications, the siren service started or stopped, and the onAlerta events. At
 * SDK 32 the fixed firma is let through, but a stale t or a missing firma is still dropped. At 35
 * that same firma is rejected. After each test SDK_INT goes back to 35.
 */
package com.synoria.centinela

import android.app.NotificationManager
import android.os.Build
import com.google.firebase.messaging.RemoteMessage
import com.synoria.centinela.nativo.Alarma
import com.synoria.centinela.nativo.MensajeriaCentinela
import com.synoria.centinela.nativo.Preferencias
import com.synoria.centinela.nativo.ServicioSirena
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MensajeriaTest : Anfitrion() {
    /**
     * Built lazily on first use, which comes after abrir in every test.
     */
    private val servicio by lazy { Robolectric.buildService(MensajeriaCentinela::class.java).create().get() }
    private val notificaciones get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alertas get() = eventos.filter { it.first == "onAlerta" }.map { it.second!!["titulo"] }
    private val sirena get() = ServicioSirena::class.java.name

    /**
     * t is the current time in seconds. The caller's pairs come after it in the map sum, so a test
     * can override t. Passing firma = null leaves the key out entirely.
     */
    private fun recibir(vararg d: Pair<String, String>, firma: String? = "c2lu") = servicio.onMessageReceived(
        RemoteMessage.Builder("centinela").setData(mapOf("t" to "${System.currentTimeMillis() / 1000}") + d +
            listOfNotNull(firma?.let { "firma" to it })).build())

    private fun android(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @After
    fun android35() = android(35)

    @Test
    fun sinVerificacionEnAndroid12CadaTipoHaceLoSuyo() {
        abrir()
        android(32)
        // An AVISO alert posts the notice notification with the alert title.
        recibir("tipo" to "alerta", "nivel" to "AVISO", "titulo" to "Vibración en la red")
        assertEquals("Vibración en la red", notificaciones.getNotification(Alarma.ID_AVISO).extras.getString("android.title"))
        // An ALARMA alert starts the siren service, and a later message with cerrada=true stops
        // it. All three messages reach JavaScript.
        recibir("tipo" to "alerta", "nivel" to "ALARMA", "titulo" to "SISMO")
        assertEquals(sirena, shadowOf(app).nextStartedService.component!!.className)
        recibir("tipo" to "alerta", "cerrada" to "true", "nivel" to "ALARMA", "titulo" to "Fin")
        assertEquals(sirena, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf("Vibración en la red", "SISMO", "Fin"), alertas)

        // A sismo message reuses the notice notification. An espia AVISO adds one notification,
        // and an espia ALARMA marked unico starts the siren.
        recibir("tipo" to "sismo", "titulo" to "Sismo M6 confirmado")
        assertEquals("Sismo M6 confirmado", notificaciones.getNotification(Alarma.ID_AVISO).extras.getString("android.title"))
        val antes = notificaciones.allNotifications.size
        recibir("tipo" to "espia", "nodo" to "casa", "nivel" to "AVISO")
        assertEquals(antes + 1, notificaciones.allNotifications.size)
        recibir("tipo" to "espia", "nodo" to "casa", "nivel" to "ALARMA", "unico" to "true")
        assertEquals(sirena, shadowOf(app).nextStartedService.component!!.className)

        // An old t, a missing firma, and an ALARMA alert after a spy node is saved are all
        // dropped. onAlerta keeps its earlier three and no siren starts.
        recibir("tipo" to "alerta", "nivel" to "AVISO", "titulo" to "vencida", "t" to "1700000000")
        recibir("tipo" to "alerta", "nivel" to "AVISO", "titulo" to "sin firma", firma = null)
        Preferencias.guardarEspia(app, "https://localhost", "nodo-01", "codigo-01")
        recibir("tipo" to "alerta", "nivel" to "ALARMA", "titulo" to "con espía")
        assertEquals(3, alertas.size)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun desdeAndroid13UnaFirmaAjenaSeDescarta() {
        abrir()
        // At SDK 35 the fixed firma fails, so the ALARMA reaches neither JavaScript nor the siren.
        recibir("tipo" to "alerta", "nivel" to "ALARMA", "titulo" to "SISMO")
        assertEquals(emptyList<Any>(), alertas)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tokenNuevoSeGuardaYLlegaAJs() {
        val (_, modulo) = abrir()
        // A new token is saved and sent to JavaScript as a single onToken event.
        servicio.onNewToken("token-1")
        assertEquals("token-1", Preferencias.token(app))
        assertEquals(mapOf("token" to "token-1"), eventos.single { it.first == "onToken" }.second)
        // tokenFcm still rejects with FCM_NO_CONFIGURADO here, even though a token was just saved.
        assertEquals("FCM_NO_CONFIGURADO", esperar(modulo.callAsync("tokenFcm")).code)
    }
}
