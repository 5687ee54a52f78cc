/*
 * Robolectric tests of the background work, driven by WorkManager's test driver. The periodic
 * location work is run by hand and must send the zone to the server only when the position moves
 * enough. The start-up receiver must ignore SCREEN_ON. On BOOT_COMPLETED it must schedule the
 * update and location work and restart the watch service. After a package replace it must post the
 * update notice and record al_dia.
 */
package com.synoria.centinela

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.synoria.centinela.nativo.ArranqueCentinela
import com.synoria.centinela.nativo.Preferencias
import com.synoria.centinela.nativo.ReglaUbicacion
import com.synoria.centinela.nativo.ServicioCentinela
import com.synoria.centinela.nativo.Umbrales
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrabajosTest : Anfitrion() {
    private val trabajos get() = WorkManager.getInstance(app)

    /**
     * Runs before each test, so that WorkManager.getInstance returns the synchronous test
     * instance.
     */
    @Before
    fun iniciarWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    @Test
    fun laZonaSeRegistraSoloSiElTelefonoSeMueve() {
        val srv = servidor()
        try {
            val (_, modulo) = abrir()
            modulo.call("configurarServidor", srv.url(), CLAVE)
            Preferencias.guardarToken(app, "token-1")
            // Location permissions are granted and GPS is enabled, so the last known fix set by
            // fijar can be read.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            val gps = shadowOf(app.getSystemService(LocationManager::class.java))
            gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // fijar sets a fresh GPS fix at the given latitude, at longitude -79.52 with accuracy
            // 20.
            fun fijar(lat: Double) = gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = lat; longitude = -79.52; accuracy = 20f; time = System.currentTimeMillis() })

            fijar(8.98)
            modulo.call("programarUbicacion")
            // programarUbicacion enqueues exactly one work item under centinela-ubicacion.
            val id = trabajos.getWorkInfosForUniqueWork("centinela-ubicacion").get().single().id
            val conductor = WorkManagerTestInitHelper.getTestDriver(app)!!
            // Meeting the constraints runs the first period at once, and the 8.98 fix is saved as
            // the zone.
            conductor.setAllConstraintsMet(id)
            assertEquals(8.98, ReglaUbicacion.leer(Preferencias.dato(app, "ubicacion"))!!.lat, 0.0)
            // otraHora idles the main looper and then marks the next period due with its
            // constraints met, so the work runs again.
            fun otraHora() {
                shadowOf(Looper.getMainLooper()).idle()
                conductor.setPeriodDelayMet(id)
                conductor.setAllConstraintsMet(id)
            }
            // 8.99 is too close to 8.98 to be sent, but 9.01 is, so the server receives 8.98 and
            // then 9.01.
            fijar(8.99)
            otraHora()
            fijar(9.01)
            otraHora()
            assertEquals(listOf(8.98, 9.01), srv.recibidos.map { it["lat"] })
            // The registration carries the saved FCM token.
            assertEquals("token-1", srv.recibidos[0]["token"])
        } finally {
            srv.detener()
        }
    }

    @Test
    fun alArrancarProgramaYReanudaLaVigilancia() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The watch is saved as active with thresholds, the state that the BOOT_COMPLETED
        // broadcast resumes.
        Preferencias.guardarUmbrales(app, Umbrales.desdeMapa(UMBRALES))
        Preferencias.guardarActivo(app, true)
        val aviso = { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1004) }
        fun difundir(accion: String) {
            // The broadcast goes out to this package. Idling the main looper delivers it before
            // the checks.
            app.sendBroadcast(Intent(accion).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        }

        // SCREEN_ON, even when handed straight to the receiver, schedules no work and starts no
        // service.
        ArranqueCentinela().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(emptyList<Any>(), trabajos.getWorkInfosForUniqueWork("centinela-actualizacion").get())
        assertNull(shadowOf(app).nextStartedService)

        // BOOT_COMPLETED schedules one update work and one location work and starts
        // ServicioCentinela, without posting the update notice.
        difundir(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(1, trabajos.getWorkInfosForUniqueWork("centinela-actualizacion").get().size)
        assertEquals(1, trabajos.getWorkInfosForUniqueWork("centinela-ubicacion").get().size)
        assertEquals(ServicioCentinela::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(aviso())

        // A package replace posts the notice with the current version and sets actualizacion to
        // al_dia.
        difundir(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals("Centinela se actualizó a la versión 1.0.0", aviso()!!.extras.getString("android.title"))
        assertEquals("al_dia", Preferencias.dato(app, "actualizacion"))
    }
}
