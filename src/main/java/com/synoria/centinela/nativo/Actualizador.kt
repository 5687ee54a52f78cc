/*
 * Updates outside the store. A periodic TrabajoActualizacion (or a manual one-off) reads the
 * manifest that the configured server publishes under CARPETA, and ReglaActualizacion decides. To
 * install, the APK that the manifest names is downloaded beside it into the cache, its size and
 * sha256 are checked against the manifest, and it goes to a PackageInstaller session whose status
 * reaches ResultadoInstalacion. Every step is recorded as the "actualizacion" dato.
 */
package com.synoria.centinela.nativo

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** Busca, baja e instala versiones nuevas publicadas en el servidor. */
object Actualizador {
    private const val TRABAJO = "centinela-actualizacion"
    private const val CARPETA = "/actualizaciones/"
    private const val ID_AVISO = 1004

    fun programar(ctx: Context) {
        val trabajo = PeriodicWorkRequest.Builder(TrabajoActualizacion::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(TRABAJO, ExistingPeriodicWorkPolicy.KEEP, trabajo)
    }

    /** Una revisión ya, por orden del usuario: con datos móviles también. */
    fun buscarAhora(ctx: Context) {
        val trabajo = OneTimeWorkRequest.Builder(TrabajoActualizacion::class.java)
            .setInputData(Data.Builder().putBoolean("manual", true).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork("$TRABAJO-manual", ExistingWorkPolicy.KEEP, trabajo)
    }

    /** versionName y versionCode instalados. */
    fun versionLocal(ctx: Context): Pair<String, Long> {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return (info.versionName ?: "") to PackageInfoCompat.getLongVersionCode(info)
    }

    fun puedeInstalar(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    fun revisar(ctx: Context, manual: Boolean) {
        val base = Preferencias.servidorUrl(ctx) ?: return guardarEstado(ctx, "sin_servidor")
        try {
            val manifiesto = abrir("$base${CARPETA}manifiesto.json").bufferedReader().use { it.readText() }
            val publicada = ReglaActualizacion.leer(manifiesto)
                ?: return guardarEstado(ctx, "error", "Manifiesto inválido")
            val enEvento = ServicioCentinela.detector?.let { it.nivel != Nivel.REPOSO } == true
            when (ReglaActualizacion.decidir(versionLocal(ctx).second, publicada, conWifi(ctx), enEvento, manual)) {
                ReglaActualizacion.Decision.NADA -> guardarEstado(ctx, "al_dia")
                ReglaActualizacion.Decision.ESPERAR_WIFI -> guardarEstado(ctx, "esperando_wifi", publicada.version)
                ReglaActualizacion.Decision.ESPERAR_CALMA -> guardarEstado(ctx, "esperando_calma", publicada.version)
                ReglaActualizacion.Decision.INSTALAR -> instalar(ctx, "$base$CARPETA${publicada.archivo}", publicada)
            }
        } catch (e: Exception) {
            guardarEstado(ctx, "error", e.message)
        }
    }

    private fun instalar(ctx: Context, url: String, p: ReglaActualizacion.Publicada) {
        guardarEstado(ctx, "descargando", p.version)
        val apk = File(ctx.cacheDir, p.archivo)
        try {
            val sha = MessageDigest.getInstance("SHA-256")
            abrir(url).use { entrada -> DigestOutputStream(apk.outputStream(), sha).use { entrada.copyTo(it) } }
            val hex = sha.digest().joinToString("") { "%02x".format(it) }
            if (apk.length() != p.tamano || hex != p.sha256) {
                return guardarEstado(ctx, "error", "El APK no coincide con el manifiesto")
            }
            val instalador = ctx.packageManager.packageInstaller
            val id = instalador.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            instalador.openSession(id).use { sesion ->
                sesion.openWrite("centinela.apk", 0, apk.length()).use { salida ->
                    apk.inputStream().use { it.copyTo(salida) }
                    sesion.fsync(salida)
                }
                // MUTABLE: el instalador agrega el estado al intent.
                val resultado = PendingIntent.getBroadcast(ctx, id, Intent(ctx, ResultadoInstalacion::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                sesion.commit(resultado.intentSender)
            }
            guardarEstado(ctx, "instalando", p.version)
        } finally {
            apk.delete()
        }
    }

    private fun abrir(url: String): InputStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        if (conn.responseCode != 200) {
            conn.disconnect()
            throw IOException("Error ${conn.responseCode} en $url")
        }
        return conn.inputStream
    }

    private fun conWifi(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** Estado que muestra infoActualizacion, con su detalle si lo hay. */
    fun guardarEstado(ctx: Context, estado: String, extra: String? = null) =
        Preferencias.guardarDato(ctx, "actualizacion", if (extra == null) estado else "$estado: $extra")

    fun notificar(ctx: Context, titulo: String, cuerpo: String, intent: Intent? = null) {
        Alarma.crearCanales(ctx)
        val abrir = intent ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val pi = PendingIntent.getActivity(ctx, 5, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, "centinela_actualizacion")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(ID_AVISO, n)
    }

    /** La app está en primer plano. */
    fun appVisible(): Boolean = ActivityManager.RunningAppProcessInfo()
        .also { ActivityManager.getMyMemoryState(it) }
        .importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
}
