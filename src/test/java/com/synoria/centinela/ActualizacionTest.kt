package com.synoria.centinela

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.testing.WorkManagerTestInitHelper
import com.synoria.centinela.nativo.ResultadoInstalacion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest : Anfitrion() {
    @Test
    fun instalaSoloUnaVersionNuevaIntegra() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val carpeta = Files.createTempDirectory("actualizaciones").toFile()
        val apk = ByteArray(4096) { it.toByte() }
        File(carpeta, "centinela-2.apk").writeBytes(apk)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        fun publicar(versionCode: Int, sha256: String) = File(carpeta, "manifiesto.json").writeText(
            """{"version":"2.0.0","versionCode":$versionCode,"tamano":${apk.size},"sha256":"$sha256","archivo":"centinela-2.apk"}""")
        val srv = servidor("actualizaciones" to carpeta.path)
        try {
            val (_, modulo) = abrir()
            modulo.call("configurarServidor", srv.url(), CLAVE)
            val instalador = app.packageManager.packageInstaller
            val estado = { (modulo.call("infoActualizacion") as Map<*, *>)["estado"] }

            publicar(1, sha)
            modulo.call("buscarActualizacion")
            assertEquals("al_dia", estado())
            publicar(2, "0".repeat(64))
            modulo.call("buscarActualizacion")
            assertEquals("error: El APK no coincide con el manifiesto", estado())
            assertTrue(instalador.allSessions.isEmpty())

            publicar(2, sha)
            modulo.call("buscarActualizacion")
            assertEquals("instalando: 2.0.0", estado())
            val sesion = instalador.allSessions.single()
            // The installer's part: it fills the status into the app's PendingIntent.
            PendingIntent.getBroadcast(app, sesion.sessionId, Intent(app, ResultadoInstalacion::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
                .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
            hasta { estado() == "al_dia" }
            assertEquals(1.0, (modulo.call("infoActualizacion") as Map<*, *>)["versionCode"])
        } finally {
            srv.detener()
        }
    }
}
