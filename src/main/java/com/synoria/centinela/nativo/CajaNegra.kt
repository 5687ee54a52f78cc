/*
 * Fixed-size ring buffer of accelerometer samples, filled one sample at a time and dumped
 * oldest-first to a CSV on demand. Both methods are synchronized, so a dump never sees a
 * half-written sample.
 */
package com.synoria.centinela.nativo

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Caja negra: últimas [n] muestras del acelerómetro en arreglos primitivos
 * circulares, que se pueden volcar a un CSV.
 */
class CajaNegra(private val n: Int = 3000) {

    private val t = LongArray(n)
    private val x = FloatArray(n)
    private val y = FloatArray(n)
    private val z = FloatArray(n)
    private val pantalla = BooleanArray(n)
    /**
     * Next slot to write. After n samples it wraps and overwrites the oldest.
     */
    private var i = 0
    private var lleno = false

    @Synchronized
    fun agregar(ts: Long, ax: Float, ay: Float, az: Float, encendida: Boolean) {
        t[i] = ts; x[i] = ax; y[i] = ay; z[i] = az; pantalla[i] = encendida
        i = (i + 1) % n
        // With n = 3000, the 3000th sample sets i back to 0, and lleno stays true from then on.
        if (i == 0) lleno = true
    }

    /** Escribe el buffer a un CSV. Devuelve el archivo o null si falla. */
    @Synchronized
    fun volcar(ctx: Context, motivo: String): File? {
        return try {
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val archivo = File(dir, "caja-negra-${System.currentTimeMillis()}-$motivo.csv")
            // When full, all n rows are written starting at i, the oldest. Otherwise rows 0 until
            // i are written, and an empty buffer writes only the header.
            val total = if (lleno) n else i
            val inicio = if (lleno) i else 0
            // Times are relative to the first row and divided by 1e9, so ts is read as nanoseconds
            // and t_s starts at 0.
            val t0 = t[inicio]
            archivo.outputStream().bufferedWriter().use { w ->
                w.write("t_s,x_g,y_g,z_g,pantalla\n")
                for (k in 0 until total) {
                    val p = (inicio + k) % n
                    w.write(
                        "%.4f,%.6f,%.6f,%.6f,%d\n".format(
                            Locale.ROOT, (t[p] - t0) / 1e9, x[p], y[p], z[p],
                            if (pantalla[p]) 1 else 0
                        )
                    )
                }
            }
            archivo
        } catch (e: Throwable) {
            null
        }
    }
}
