package com.synoria.centinela

import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.synoria.centinela.nativo.ActividadAlarma
import com.synoria.centinela.nativo.Alarma
import com.synoria.centinela.nativo.ServicioSirena
import com.synoria.centinela.nativo.Sirena
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmaTest : Anfitrion() {
    private fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    /** probarAlarma: the service sounds and vibrates, and ActividadAlarma shows "PRUEBA". */
    private fun probar(): ActividadAlarma {
        val (_, modulo) = abrir()
        modulo.call("probarAlarma")
        val pedido = shadowOf(app).nextStartedActivity
        val servicio = servicios().getValue(ServicioSirena::class.java.name)
        assertEquals("[PRUEBA] SISMO", shadowOf(servicio.get()).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(Sirena.sonando)
        assertTrue(vibrador().isVibrating)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val actividad = Robolectric.buildActivity(ActividadAlarma::class.java, pedido).setup().get()
        assertEquals("PRUEBA", (vistas(actividad.window.decorView).first { it is TextView } as TextView).text)
        return actividad
    }

    private fun vibrador() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    private fun silenciada(actividad: ActividadAlarma) {
        assertFalse(servicios().containsKey(ServicioSirena::class.java.name))
        assertFalse(Sirena.sonando)
        assertFalse(vibrador().isVibrating)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Alarma.ID_ALARMA))
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun elBotonSilenciaTodo() {
        val actividad = probar()
        (vistas(actividad.window.decorView).first { it is Button }).performClick()
        silenciada(actividad)
    }

    @Test
    fun cerrarAlarmaSilenciaDesdeElModulo() {
        val actividad = probar()
        host.modules.getValue("CentinelaNativo").call("cerrarAlarma")
        silenciada(actividad)
    }
}
