/*
 * Robolectric tests of taking and picking photos. The module starts the camera or gallery intent,
 * and the test plays the other app by writing a large JPEG and returning a result. The result must
 * be a copy of at most MAX_BYTES in Fotos.carpeta. A cancelled request resolves to null.
 * borrarFoto removes a photo from that folder but refuses any other file. If the reduced copy
 * can't be written, the original stays.
 */
package com.synoria.centinela

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.synoria.centinela.nativo.Fotos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FotosTest : Anfitrion() {
    /** A 4000x3000 JPEG of a few megabytes, as a phone camera writes it. */
    private val jpeg: ByteArray by lazy {
        val img = BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB)
        // Each pixel gets a scrambled colour from x and y. The noisy image compresses poorly, and
        // the test checks that the file really exceeds MAX_BYTES.
        for (x in 0 until 4000) for (y in 0 until 3000) img.setRGB(x, y, (x * 7919 + y * 104729) * 2654435761L.toInt())
        ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /**
     * Cache folder that holds camera originals. After a successful capture it must be empty.
     */
    private val camara get() = File(app.cacheDir, "camara")

    @Test
    fun camaraYGaleriaDejanUnaFotoReducidaQueSeBorra() {
        val (actividad, modulo) = abrir()
        val a = shadowOf(actividad.get())
        assertTrue(jpeg.size > Fotos.MAX_BYTES)

        val conCamara = modulo.callAsync("tomarFoto")
        val camaraPide = a.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camaraPide.intent.action)
        // The camera intent carries the output URI, and the test writes the JPEG there as a camera
        // app would.
        val destino = camaraPide.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(destino)!!.use { it.write(jpeg) }
        a.receiveResult(camaraPide.intent, Activity.RESULT_OK, null)
        val foto = File(esperar(conCamara).value as String)
        assertEquals(Fotos.carpeta(app), foto.parentFile)
        assertTrue(foto.length() in 1..Fotos.MAX_BYTES)
        assertEquals(0, camara.list()!!.size)

        val deGaleria = modulo.callAsync("elegirFoto")
        val galeriaPide = a.nextStartedActivityForResult
        val elegida = File(app.filesDir, "elegida.jpg").apply { writeBytes(jpeg) }
        // getUriForFile accepts only paths the provider covers, so the picked image is served from
        // a copy under camara. The copy in filesDir is later used for borrarFoto.
        val uri = FileProvider.getUriForFile(app, Fotos.autoridad(app), File(camara, "elegida.jpg").also { elegida.copyTo(it) })
        a.receiveResult(galeriaPide.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(Fotos.carpeta(app), File(esperar(deGaleria).value as String).parentFile)

        val cancelada = modulo.callAsync("tomarFoto")
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(esperar(cancelada).value)
        // A cancelled capture leaves camara as it was. The picked file is not deleted by
        // reduction, so it is the only entry.
        assertEquals(listOf("elegida.jpg"), camara.list()!!.toList())

        assertEquals(true, modulo.call("borrarFoto", foto.path))
        assertFalse(foto.exists())
        // A file outside the photo folder gives false and is kept.
        assertEquals(false, modulo.call("borrarFoto", elegida.path))
        assertTrue(elegida.exists())
    }

    @Test
    fun siNoSePuedeEscribirLaFotoFinalElOriginalQueda() {
        val original = Fotos.nuevoOriginal(app).apply { writeBytes(jpeg) }
        // A plain file in place of the folder makes writing the reduced copy fail with
        // IOException.
        val carpeta = Fotos.carpeta(app).apply { delete(); writeText("") }
        assertThrows(IOException::class.java) { Fotos.reducir(app, original) }
        assertTrue(original.exists())
        carpeta.delete()
        // Once the folder can be created again, reducir succeeds and only then deletes the
        // original.
        assertTrue(File(Fotos.reducir(app, original)).length() in 1..Fotos.MAX_BYTES)
        assertFalse(original.exists())
    }
}
