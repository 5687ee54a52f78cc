/*
 * Foreground service of watch mode. It reads the accelerometer in g and passes every sample, in
 * order, through one DetectorStaLta, recording it in a CajaNegra. Each detector event reaches the
 * alarm or the notice, the module's escucha and Reporte; samples reach escucha in batches of LOTE,
 * and every LATIDO_S seconds of samples a heartbeat carries the noise floor and the peak of each
 * TRAMO_S. The thresholds are read from Preferencias on every start command.
 */
package com.synoria.centinela.nativo

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Modo centinela: vigila el acelerómetro en primer plano. */
class ServicioCentinela : Service(), SensorEventListener {

    /** Muestras de pico, ratio y lta que esperan el próximo lote. */
    private val lote = ArrayList<FloatArray>(LOTE)
    private val caja = CajaNegra()
    private val energia by lazy { getSystemService(PowerManager::class.java) }
    private var hilo: HandlerThread? = null
    /** Marca del sensor de la muestra anterior (ns); 0 antes de la primera. */
    private var tPrevio = 0L
    private var tTramo = 0.0
    private var picoTramo = 0.0
    private val picos = ArrayList<Double>()

    /** Quien oye al servicio: sus eventos, sus lotes de muestras y si vigila. */
    interface Escucha {
        fun alEvento(tipo: String, pico: Double, ratio: Double)
        fun alLote(muestras: List<FloatArray>, nivel: String, armado: Boolean, movido: Boolean)
        fun alEstado(activo: Boolean)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Alarma.crearCanales(this)
        startForeground(Alarma.ID_VIGILANCIA, notificacion())
        val u = Preferencias.umbrales(this)
        val sm = getSystemService(SensorManager::class.java)
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (u == null || sensor == null) {
            Log.w("Centinela", "Modo centinela sin umbrales o sin acelerómetro")
            stopSelf()
            return START_NOT_STICKY
        }
        // Umbrales nuevos: detector nuevo, desde cero.
        synchronized(this) {
            detector = DetectorStaLta(u)
            tPrevio = 0L; tTramo = 0.0; picoTramo = 0.0
            lote.clear(); picos.clear()
        }
        if (!activo) {
            hilo = HandlerThread("centinela-sensor").apply { start() }
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, Handler(hilo!!.looper))
            activo = true
            escucha?.alEstado(true)
        }
        return START_STICKY
    }

    @Synchronized
    override fun onSensorChanged(e: SensorEvent) {
        val d = detector ?: return
        val x = e.values[0] / SensorManager.GRAVITY_EARTH
        val y = e.values[1] / SensorManager.GRAVITY_EARTH
        val z = e.values[2] / SensorManager.GRAVITY_EARTH
        // La primera muestra no tiene anterior: dt 0 hace que el detector use su dt por defecto.
        val dt = if (tPrevio == 0L) 0.0 else (e.timestamp - tPrevio) / 1e9
        tPrevio = e.timestamp
        caja.agregar(e.timestamp, x, y, z, energia.isInteractive)
        d.procesar(x.toDouble(), y.toDouble(), z.toDouble(), dt)?.let { atender(it, d) }
        lote.add(floatArrayOf(d.m.toFloat(), d.ratio.toFloat(), d.lta.toFloat()))
        if (lote.size >= LOTE) {
            escucha?.alLote(ArrayList(lote), d.nivel.name, d.armado, d.movido)
            lote.clear()
        }
        picoTramo = maxOf(picoTramo, d.m)
        if (d.t - tTramo >= TRAMO_S) {
            picos.add(picoTramo)
            picoTramo = 0.0
            tTramo = d.t
            if (picos.size * TRAMO_S >= LATIDO_S) {
                Reporte.enviar(this, "LATIDO", null, null, d.lta, picos.toList())
                picos.clear()
            }
        }
    }

    private fun atender(ev: Evento, d: DetectorStaLta) {
        val (tipo, pico, ratio) = when (ev) {
            is Evento.Aviso -> {
                Alarma.aviso(this, "Vibración detectada", "El teléfono siente una vibración.")
                Triple("AVISO", ev.pico, ev.ratio)
            }
            is Evento.Alarma -> {
                Alarma.mostrar(this, "SISMO", "El teléfono siente una sacudida fuerte.")
                caja.volcar(this, "alarma")
                Triple("ALARMA", ev.pico, ev.ratio)
            }
            is Evento.Fin -> Triple("FIN", ev.pico, d.ratio)
            Evento.Movido -> Triple("MOVIDO", d.m, d.ratio)
        }
        escucha?.alEvento(tipo, pico, ratio)
        Reporte.enviar(this, tipo, pico, ratio, d.lta)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun onDestroy() {
        getSystemService(SensorManager::class.java).unregisterListener(this)
        hilo?.quitSafely()
        detector = null
        if (activo) {
            activo = false
            escucha?.alEstado(false)
        }
        super.onDestroy()
    }

    private fun notificacion() = NotificationCompat.Builder(this, Alarma.CANAL_VIGILANCIA)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("Modo centinela")
        .setContentText(
            Preferencias.espia(this)?.let { "Vigilando como espía ${it.nodo}" }
                ?: "El teléfono vigila si hay un sismo",
        )
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 2, packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    companion object {
        private const val LOTE = 25
        private const val TRAMO_S = 10.0
        private const val LATIDO_S = 60.0

        @Volatile var escucha: Escucha? = null
        @Volatile var activo = false
            private set
        /** El detector del servicio en marcha; null si no vigila. */
        @Volatile var detector: DetectorStaLta? = null
            private set

        /** Guarda los umbrales que manda JS (falta uno: lanza) y arranca la vigilancia. */
        fun iniciar(ctx: Context, config: HashMap<String, Any?>) {
            Preferencias.guardarUmbrales(ctx, Umbrales.desdeMapa(config))
            Preferencias.guardarActivo(ctx, true)
            reanudar(ctx)
        }

        fun detener(ctx: Context) {
            Preferencias.guardarActivo(ctx, false)
            ctx.stopService(Intent(ctx, ServicioCentinela::class.java))
        }

        /** Arranca con los umbrales guardados. */
        fun reanudar(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, ServicioCentinela::class.java))

        /** Si vigila, vuelve a arrancar para tomar el espía nuevo. */
        fun reiniciar(ctx: Context) {
            if (activo) reanudar(ctx)
        }
    }
}
