/*
 * Foreground service that holds the earthquake alarm: the full-screen notification that opens
 * ActividadAlarma, the siren on the alarm stream and the repeating vibration, until silenciar.
 * iniciar throws when the service can't be started, which sends Alarma to its in-app fallback.
 */
package com.synoria.centinela.nativo

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Servicio de la alarma de sismo: sirena, vibración y notificación a pantalla completa. */
class ServicioSirena : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Alarma.crearCanales(this)
        val titulo = intent?.getStringExtra("titulo") ?: "SISMO"
        val cuerpo = intent?.getStringExtra("cuerpo") ?: ""
        val pantalla = Intent(this, ActividadAlarma::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("titulo", titulo)
            .putExtra("cuerpo", cuerpo)
        val pi = PendingIntent.getActivity(this, 3, pantalla,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        startForeground(Alarma.ID_ALARMA, NotificationCompat.Builder(this, Alarma.CANAL_ALARMA)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(pi, true)
            .setOngoing(true)
            .build())
        Sirena.iniciar()
        Alarma.vibrar(this, Alarma.PATRON_ALARMA)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Sirena.detener()
        Alarma.vibrar(this, null)
        super.onDestroy()
    }

    companion object {
        fun iniciar(ctx: Context, titulo: String, cuerpo: String) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, ServicioSirena::class.java)
                .putExtra("titulo", titulo).putExtra("cuerpo", cuerpo))
        }

        fun silenciar(ctx: Context) {
            Sirena.detener()
            Alarma.vibrar(ctx, null)
            ctx.stopService(Intent(ctx, ServicioSirena::class.java))
        }
    }
}
