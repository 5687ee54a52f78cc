/*
 * Foreground service that holds the earthquake alarm: the full-screen notification that opens
 * ActividadAlarma, the siren on the alarm stream and the repeating vibration, until silenciar.
 * iniciar throws when the service can't be started, which sends Alarma to its in-app fallback.
 */
package com.synoria.centinela.nativo

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/** Servicio de la alarma de sismo: sirena, vibración y notificación a pantalla completa. */
class ServicioSirena : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Alarma.crearCanales(this)
        val titulo = intent?.getStringExtra("titulo") ?: "SISMO"
        val cuerpo = intent?.getStringExtra("cuerpo") ?: ""
        startForeground(Alarma.ID_ALARMA, Alarma.notificacionAlarma(this, titulo, cuerpo))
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

        /** Para el servicio; onDestroy apaga la sirena y la vibración. */
        fun silenciar(ctx: Context) {
            ctx.stopService(Intent(ctx, ServicioSirena::class.java))
        }
    }
}
