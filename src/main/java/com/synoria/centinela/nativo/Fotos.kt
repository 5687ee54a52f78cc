/*
 * Turns a camera original in the cache into a stored JPEG no larger than MAX_BYTES. reducir reads
 * the bounds first, decodes with power-of-two subsampling, rotates per EXIF and scales the longer
 * side down to LADO. It then recompresses, dropping quality and then size until the file fits,
 * writes a new UUID-named file under carpeta and deletes the original. nuevoOriginal and autoridad
 * give the camera its cache target and FileProvider authority, and borrar removes only files that
 * resolve inside carpeta. intentCamara and intentGaleria ask another app for the photo, and
 * quedarCon and desdeGaleria turn its result into an original, or null when it brought nothing.
 */
package com.synoria.centinela.nativo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Reducción de fotos de daños: se bajan a un lado máximo de [LADO]px y calidad [CALIDAD],
 * con un tope de [MAX_BYTES] bytes por foto.
 *
 * La cámara escribe el original en una ruta de caché; `reducir()` lo convierte a la ruta
 * final (filesDir/danos/<uuid>.jpg).
 */
object Fotos {
    const val MAX_BYTES = 300_000
    const val CALIDAD = 70
    const val LADO = 1600

    /** Directorio final de fotos. */
    fun carpeta(ctx: Context): File = File(ctx.filesDir, "danos").apply { mkdirs() }

    /** Destino donde la cámara escribe el original; se borra apenas se reduce. */
    fun nuevoOriginal(ctx: Context): File =
        File(File(ctx.cacheDir, "camara").apply { mkdirs() }, "${UUID.randomUUID()}.jpg")

    /** Autoridad del FileProvider de la cámara. */
    fun autoridad(ctx: Context): String = "${ctx.packageName}.centinela.fotos"

    /** La app de cámara escribe la foto en [destino], por ProveedorFotos. */
    fun intentCamara(ctx: Context, destino: File): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ctx, autoridad(ctx), destino))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun intentGaleria(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /** El original si tiene algo; si quedó vacío, se borra y da null. */
    fun quedarCon(destino: File): File? {
        if (destino.length() > 0) return destino
        destino.delete()
        return null
    }

    /** Copia la imagen que eligió la galería junto a [destino], como un original más. */
    fun desdeGaleria(ctx: Context, resultado: Intent, destino: File): File? {
        val uri = resultado.data ?: return null
        val copia = File(destino.parentFile, "galeria-${destino.name}")
        ctx.contentResolver.openInputStream(uri)?.use { entrada ->
            copia.outputStream().use { entrada.copyTo(it) }
        }
        return quedarCon(copia)
    }

    /**
     * Submuestreo (potencia de 2) para decodificar: el mayor factor que deja el lado mayor
     * en al menos [LADO], así la foto entera nunca entra en memoria.
     */
    private fun submuestreo(ancho: Int, alto: Int): Int {
        var s = 1
        // Example: 4000x3000 gives 4000/2 = 2000 ≥ 1600 so s = 2, then 4000/4 = 1000 < 1600 stops,
        // decoding 2000x1500.
        while (maxOf(ancho, alto) / (s * 2) >= LADO) s *= 2
        return s
    }

    /** Reduce el original a un JPEG final en [carpeta], borra el original y devuelve su ruta. */
    @Throws(IOException::class)
    fun reducir(ctx: Context, original: File): String {
        val dims = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.path, dims)
        // A bounds-only decode of an unreadable file leaves outWidth non-positive; check then
        // throws IllegalStateException, not IOException.
        check(dims.outWidth > 0) { "La foto no se pudo leer" }
        val opts = BitmapFactory.Options().apply { inSampleSize = submuestreo(dims.outWidth, dims.outHeight) }
        val crudo = BitmapFactory.decodeFile(original.path, opts) ?: error("La foto no se pudo leer")
        // Enderezar: se aplica la orientación EXIF girando los píxeles.
        val grados = when (ExifInterface(original.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Continuing the example, the 2000-wide decode gives factor 0.8, producing 1600x1200.
        val factor = minOf(1f, LADO.toFloat() / maxOf(crudo.width, crudo.height))
        var bmp = if (grados != 0f || factor < 1f) {
            // Scaling and rotation happen in one pass; with neither needed, crudo is kept as is.
            Bitmap.createBitmap(crudo, 0, 0, crudo.width, crudo.height,
                Matrix().apply { postScale(factor, factor); postRotate(grados) }, true)
        } else crudo
        // Recycled only when a new bitmap was made, so the bitmap still in use is never recycled.
        if (bmp !== crudo) crudo.recycle()
        // Calidad bajando hasta entrar al tope; si ni calidad 50 entra, escalar el lado
        // 15% y reintentar.
        var calidad = CALIDAD
        var bytes: ByteArray
        while (true) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, calidad, out)
            bytes = out.toByteArray()
            if (bytes.size <= MAX_BYTES) break
            // Quality steps 70, 60, 50. After that, each failing round shrinks the sides to 85% at
            // quality 50, and the loop only exits once the bytes fit.
            if (calidad > 50) { calidad -= 10 } else {
                val baja = Bitmap.createScaledBitmap(bmp, (bmp.width * 0.85).roundToInt(),
                    (bmp.height * 0.85).roundToInt(), true)
                bmp.recycle(); bmp = baja
            }
        }
        bmp.recycle()
        // The original is deleted only once the final file is written, so a failed write keeps it;
        // the result of delete is not checked.
        val final = File(carpeta(ctx), "${UUID.randomUUID()}.jpg")
        final.writeBytes(bytes)
        original.delete()
        return final.path
    }

    /** Borra una foto final si vive bajo [carpeta]. */
    fun borrar(ctx: Context, ruta: String): Boolean {
        val f = File(ruta)
        // Canonical paths resolve ".." and links, and the trailing separator excludes both carpeta
        // itself and sibling names like "danos2". Because of &&, delete is never attempted outside
        // carpeta.
        return f.canonicalPath.startsWith(carpeta(ctx).canonicalPath + File.separator) && f.delete()
    }
}
