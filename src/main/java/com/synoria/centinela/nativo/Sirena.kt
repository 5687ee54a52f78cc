/*
 * In-app siren with no Context: one second of a tone that rises and falls, written once into a
 * static AudioTrack on the alarm stream and looped until detener. A second iniciar while it sounds
 * does nothing.
 */
package com.synoria.centinela.nativo

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

/** Sirena de la app, hasta que se detenga. */
object Sirena {
    private const val TASA = 22050
    private var pista: AudioTrack? = null

    val sonando: Boolean @Synchronized get() = pista != null

    @Synchronized
    fun iniciar() {
        if (pista != null) return
        // Sube de 700 a 1200 Hz y vuelve en cada segundo; la fase se acumula para no chasquear.
        // PCM de 16 bits, little-endian.
        var fase = 0.0
        val onda = ByteArray(TASA * 2)
        for (i in 0 until TASA) {
            fase += 2 * PI * (700 + 500 * sin(PI * i / TASA)) / TASA
            val v = (sin(fase) * Short.MAX_VALUE * 0.8).toInt()
            onda[2 * i] = v.toByte()
            onda[2 * i + 1] = (v shr 8).toByte()
        }
        pista = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(TASA)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(onda.size)
            .build()
            .apply {
                write(onda, 0, onda.size)
                setLoopPoints(0, TASA, -1)
                play()
            }
    }

    @Synchronized
    fun detener() {
        pista?.run {
            runCatching { stop() }
            release()
        }
        pista = null
    }
}
