/*
 * Builds the app's notification channels and shows the earthquake alarm and lighter alerts through
 * them, and also drives the vibrator directly. Each entry point calls crearCanales first, so a
 * channel exists before anything is posted to it. mostrar hands the alarm to ServicioSirena. Only
 * if that throws does it fall back to Sirena plus a full-screen notification under ID_ALARMA.
 * cerrar undoes both paths, including the repeating vibration started through vibrar. Notification
 * IDs are split into fixed ones (1001–1003) and a per-node range from 2000 for spy alerts.
 */
package com.synoria.centinela.nativo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat

object Alarma {
    /**
     * Once a channel exists, Android keeps its sound, vibration and importance, so editing those
     * settings here does not change an already created channel with the same ID.
     */
    const val CANAL_ALARMA = "centinela_alarma"
    const val CANAL_AVISO = "centinela_aviso"
    const val CANAL_VIGILANCIA = "centinela_vigilancia"
    const val CANAL_ESPIA = "centinela_espia"
    const val CANAL_ESPIA_FUERTE = "centinela_espia_fuerte"
    /**
     * Base for spy notification IDs. Adding the masked node hash (0..4095) gives 2000..6095, clear
     * of the fixed IDs 1001..1003.
     */
    private const val ID_ESPIA_BASE = 2000
    const val ID_ALARMA = 1001
    const val ID_AVISO = 1002
    const val ID_VIGILANCIA = 1003
    /**
     * Waveform timings in ms, starting with an off segment: 0 wait, then 800 on and 300 off three
     * times, which is 3000 ms per pass.
     */
    val PATRON_ALARMA = longArrayOf(0, 800, 300, 800, 300, 800)

    fun crearCanales(ctx: Context) {
        val gestor = ctx.getSystemService(NotificationManager::class.java)
        val alarma = NotificationChannel(CANAL_ALARMA, "Alarma de sismo", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "Alarma a pantalla completa cuando hay un sismo"
                // The alarm ringtone with USAGE_ALARM, together with setBypassDnd below, lets this
                // channel sound through Do Not Disturb on the alarm stream.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
                enableVibration(true)
                vibrationPattern = PATRON_ALARMA
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
        val aviso = NotificationChannel(CANAL_AVISO, "Aviso de vibración", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "La red o el teléfono detectan vibración"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 200, 400)
            }
        // IMPORTANCE_LOW keeps the persistent watch notification silent and without heads-up
        // display.
        val vigilancia = NotificationChannel(CANAL_VIGILANCIA, "Modo centinela", NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = "Aviso fijo mientras el teléfono vigila"
                setShowBadge(false)
            }
        // Vibración de un espía: con vibración, sin sonido propio del canal.
        val espia = NotificationChannel(CANAL_ESPIA, "Espías que sigues",
            NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "El teléfono espía de tu familia detecta una vibración"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 200, 400)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        // Sacudida FUERTE de un espía: cruza el No molestar y suena con el tono y
        // la vibración de alarma.
        val espiaFuerte = NotificationChannel(CANAL_ESPIA_FUERTE,
            "Espías que sigues: sacudida fuerte", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "El espía de tu familia detecta una sacudida fuerte: suena con el tono de alarma"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
                enableVibration(true)
                vibrationPattern = PATRON_ALARMA
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
        // This channel ID has no constant here, so any code posting to it must use the same
        // literal string.
        val actualizacion = NotificationChannel("centinela_actualizacion",
            "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT)
            .apply {
                description = "Versión nueva de Centinela lista o instalada"
                setShowBadge(false)
            }
        // Registers all channels in one call. Existing IDs are not recreated, which is why every
        // entry point can call crearCanales again.
        gestor.createNotificationChannels(
            listOf(alarma, aviso, vigilancia, espia, espiaFuerte,
                actualizacion)
        )
    }

    /**
     * From Android 14 (API 34) the user can revoke full-screen intents, so the permission is
     * queried there. Older versions always return true.
     */
    fun puedePantallaCompleta(ctx: Context): Boolean =
        if (android.os.Build.VERSION.SDK_INT >= 34)
            ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        else true

    /** Dispara la alarma: servicio de sirena y activity a pantalla completa. */
    fun mostrar(ctx: Context, titulo: String, cuerpo: String) {
        crearCanales(ctx)
        val intent = pantalla(ctx, titulo, cuerpo)
        // La alarma la suena el servicio. Solo si el servicio no puede arrancar
        // se suena en la app, con una notificación a pantalla completa.
        try {
            // Any exception while starting the service, of whatever type, switches to the in-app
            // fallback below.
            ServicioSirena.iniciar(ctx, titulo, cuerpo)
        } catch (e: Exception) {
            Sirena.iniciar()
            ctx.getSystemService(NotificationManager::class.java)
                .notify(ID_ALARMA, notificacionAlarma(ctx, titulo, cuerpo))
            // A direct launch is also tried. Its failure is ignored because the full-screen
            // notification still leads to the activity.
            try { ctx.startActivity(intent) } catch (_: Exception) { }
            // Returning skips the startActivity below, so the activity is launched once on either
            // path.
            return
        }
        try { ctx.startActivity(intent) } catch (_: Exception) { }
    }

    /** La pantalla de alarma con su título y cuerpo. */
    fun pantalla(ctx: Context, titulo: String, cuerpo: String): Intent =
        Intent(ctx, ActividadAlarma::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity Context. CLEAR_TOP
            // brings an existing ActividadAlarma forward and clears the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("titulo", titulo)
            putExtra("cuerpo", cuerpo)
        }

    /** La notificación a pantalla completa que abre la pantalla de alarma: la del servicio de
     *  sirena, o la de la app si el servicio no arranca. */
    fun notificacionAlarma(ctx: Context, titulo: String, cuerpo: String): Notification {
        // Request code 0 keeps this PendingIntent apart from those of aviso (1) and avisoEspia
        // (4). FLAG_UPDATE_CURRENT refreshes its titulo and cuerpo extras on each alarm.
        val pi = PendingIntent.getActivity(ctx, 0, pantalla(ctx, titulo, cuerpo),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(ctx, CANAL_ALARMA)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
    }

    /** Apaga todo lo del sismo (servicio, sirena de la app, vibración y UI). */
    fun cerrar(ctx: Context) {
        // cerrar does not know which path mostrar took, so it stops every source in turn: the
        // service, then the fallback notification and Sirena.
        ServicioSirena.silenciar(ctx)
        ctx.getSystemService(NotificationManager::class.java).cancel(ID_ALARMA)
        Sirena.detener()
        // A null pattern cancels the vibrator, ending any repeating waveform started by vibrar.
        vibrar(ctx, null)
        ActividadAlarma.cerrarAbierta()
    }

    fun aviso(ctx: Context, titulo: String, cuerpo: String) {
        crearCanales(ctx)
        // Tapping the notification opens the app's launcher activity.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val pi = PendingIntent.getActivity(ctx, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CANAL_AVISO)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The fixed ID_AVISO means a new aviso replaces the previous one instead of stacking.
        ctx.getSystemService(NotificationManager::class.java).notify(ID_AVISO, n)
    }

    /** Vibración potente, una sola vez. */
    fun vibrarFuerte(ctx: Context) {
        // From API 31 the vibrator comes from VibratorManager. Older versions use the deprecated
        // Vibrator service.
        val vib = if (android.os.Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        // Repeat index -1 plays once: 1000 ms on and 300 off, three times, 3600 ms in total, with
        // alarm usage attributes.
        vib.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 1000, 300, 1000, 300, 1000), -1),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        )
    }

    /** Vibra repitiendo el patrón; con null cancela la vibración. */
    fun vibrar(ctx: Context, patron: LongArray?) {
        val vib = if (android.os.Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        // Cancelling before any vibrate call is what lets cerrar stop vibration by passing null.
        if (patron == null) { vib.cancel(); return }
        // Repeat index 0 loops the whole pattern from its start until vibrar(ctx, null) cancels
        // it.
        vib.vibrate(
            VibrationEffect.createWaveform(patron, 0),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        )
    }

    /** Aviso de que un espía de la familia detectó vibración; una notificación
     *  por nodo. */
    fun avisoEspia(ctx: Context, nodo: String, nivel: String,
                   titulo: String, cuerpo: String) {
        crearCanales(ctx)
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val pi = PendingIntent.getActivity(ctx, 4, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // ALARMA → canal fuerte (sonido y vibración de alarma, cruza el No
        // molestar). Resto, canal normal de espías.
        val esAlarma = nivel == "ALARMA"
        // The match is exact and case-sensitive, so only "ALARMA" picks the loud channel, the
        // alert icon and CATEGORY_ALARM. Any other level goes to CANAL_ESPIA.
        val notif = NotificationCompat.Builder(ctx,
                if (esAlarma) CANAL_ESPIA_FUERTE else CANAL_ESPIA)
            .setSmallIcon(if (esAlarma) android.R.drawable.ic_dialog_alert
                          else android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (esAlarma) NotificationCompat.CATEGORY_ALARM
                         else NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .build()
        // nodo.hashCode() and 0xFFF keeps the low 12 bits, which are never negative; a hash of -1
        // gives 4095, so ID 6095. Each node gets a stable ID, so a repeat alert replaces its
        // earlier one, and setOnlyAlertOnce(false) makes it alert again.
        ctx.getSystemService(NotificationManager::class.java)
            .notify(ID_ESPIA_BASE + (nodo.hashCode() and 0xFFF), notif)
    }
}
