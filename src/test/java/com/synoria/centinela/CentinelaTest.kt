/*
 * Robolectric test of the whole watch path. acelerometro feeds a shadow accelerometer at 50 Hz.
 * The module starts watching, and the test checks the batches and events sent to JavaScript, the
 * notice notification, the siren service, the alarm activity, the black-box file and then the
 * stop. The closure that acelerometro returns keeps its own sample counter, so successive calls
 * continue one timeline.
 */
package com.synoria.centinela

import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import com.synoria.centinela.nativo.ActividadAlarma
import com.synoria.centinela.nativo.Alarma
import com.synoria.centinela.nativo.ServicioSirena
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.PI
import kotlin.math.sin

/** Feeds the accelerometer: [segundos] at 50 Hz, resting on z, shaking x by [g] at 3 Hz. */
fun Anfitrion.acelerometro(): (Double, Double) -> Unit {
    val sm = app.getSystemService(SensorManager::class.java)
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    shadowOf(sm).addSensor(sensor)
    // n counts samples across calls, so a second call continues the timestamps 20 ms apart,
    // starting from 1 s, instead of repeating them.
    var n = 0L
    return { segundos, g ->
        repeat((segundos * 50).toInt()) {
            // x is a 3 Hz sine with amplitude g times gravity. Sample n sits at n/50 s, so with g
            // = 0.4 the peak is about 0.4 × 9.81 = 3.92 m/s². z carries gravity alone.
            val x = g * sin(2 * PI * 3 * n / 50.0) * SensorManager.GRAVITY_EARTH
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(1_000_000_000L + n++ * 20_000_000L)
                .setValues(floatArrayOf(x.toFloat(), 0f, SensorManager.GRAVITY_EARTH)).build())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class CentinelaTest : Anfitrion() {
    @Test
    fun vigilaDaLotesYAlarmaYSeDetiene() {
        val (_, modulo) = abrir()
        val sacudir = acelerometro()
        modulo.call("iniciarCentinela", UMBRALES)
        servicios()
        assertEquals(true, (modulo.call("estado") as Map<*, *>)["centinela"])

        // Two seconds at rest and then two seconds of 0.4 g shaking make 200 samples.
        sacudir(2.0, 0.0)
        sacudir(2.0, 0.4)
        val lotes = eventos.filter { it.first == "onLote" }.map { it.second!! }
        // 8 batches of 25 samples account for all 200 samples fed.
        assertEquals(8, lotes.size)
        assertEquals(25, (lotes[0]["m"] as List<*>).size)
        assertEquals(0.003, lotes[0]["lta"] as Double, 1e-4)
        assertEquals("ALARMA", lotes.last()["nivel"])
        // The shaking gives AVISO and then ALARMA, in that order, and the last batch reports the
        // ALARMA level.
        assertEquals(listOf("AVISO", "ALARMA"), eventos.filter { it.first == "onCentinela" }.map { it.second!!["tipo"] })
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Alarma.ID_AVISO))
        assertEquals(ServicioSirena::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        assertEquals(ActividadAlarma::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A file whose name starts with caja-negra- must now exist in the app's external files
        // folder.
        assertTrue(app.getExternalFilesDir(null)!!.list()!!.any { it.startsWith("caja-negra-") })

        modulo.call("detenerCentinela")
        servicios()
        assertEquals(false, (modulo.call("estado") as Map<*, *>)["centinela"])
        // onEstado fires once with true on start and once with false on stop, in that order.
        assertEquals(listOf(true, false), eventos.filter { it.first == "onEstado" }.map { it.second!!["activo"] })
        // UMBRALES - "PGA" drops that one key. Starting without it throws IllegalStateException
        // with this exact message.
        val sinPga = assertThrows(IllegalStateException::class.java) { modulo.call("iniciarCentinela", UMBRALES - "PGA") }
        assertEquals("Falta el umbral PGA", sinPga.message)
    }
}
