/*
 * Plain JVM tests of the rules behind the native module, with no Android runtime. They cover
 * Ed25519 alert signatures and their time window, the STA/LTA detector, the update manifest and
 * the decision to install, and the saved zone and when to register it again. The detector is fed
 * synthetic 50 Hz samples through muestras. Each detector test keeps feeding one instance, so its
 * state carries from one step to the next.
 */
package com.synoria.centinela

import com.synoria.centinela.nativo.DetectorStaLta
import com.synoria.centinela.nativo.Evento
import com.synoria.centinela.nativo.FirmaAlerta
import com.synoria.centinela.nativo.FirmaAlerta.Resultado
import com.synoria.centinela.nativo.Nivel
import com.synoria.centinela.nativo.ReglaActualizacion
import com.synoria.centinela.nativo.ReglaActualizacion.Decision
import com.synoria.centinela.nativo.ReglaUbicacion
import com.synoria.centinela.nativo.Umbrales
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin

class ReglasTest {
    @Test
    fun firmaDeAlerta() {
        // A fresh key pair on every run. The key list starts with an entry that is not a key, so
        // verificar must pass over it and still find the real one.
        val par = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val claves = listOf("no-es-una-clave", Base64.getEncoder().encodeToString(par.public.encoded))
        val t = 1_800_000_000L
        val datos = mapOf("id" to "a1", "nivel" to "ALARMA", "titulo" to "SISMO", "cuerpo" to "Fuerte")
        // The signature covers FirmaAlerta.texto(datos, t), which is why firma and t are added to
        // the map only after signing.
        val firma = Signature.getInstance("Ed25519").apply {
            initSign(par.private)
            update(FirmaAlerta.texto(datos, t).toByteArray())
        }.sign()
        val d = datos + mapOf("firma" to Base64.getEncoder().encodeToString(firma), "t" to "$t")
        fun verificar(m: Map<String, String>, ahora: Long = t, soporta: Boolean = true) =
            FirmaAlerta.verificar(m, claves, ahora, soporta)

        assertEquals(Resultado.VALIDA, verificar(d))
        // A message stamped up to VIGENCIA_S ahead of the clock still passes. One second beyond t
        // + VIGENCIA_S it is VENCIDA.
        assertEquals(Resultado.VALIDA, verificar(d, ahora = t - FirmaAlerta.VIGENCIA_S))
        assertEquals(Resultado.VENCIDA, verificar(d, ahora = t + FirmaAlerta.VIGENCIA_S + 1))
        // A changed cuerpo, a firma that isn't Base64, or an empty key list each give INVALIDA.
        assertEquals(Resultado.INVALIDA, verificar(d + ("cuerpo" to "Leve")))
        assertEquals(Resultado.INVALIDA, verificar(d + ("firma" to "no base64!")))
        assertEquals(Resultado.INVALIDA, FirmaAlerta.verificar(d, emptyList(), t, true))
        // A missing firma, or a t with a leading plus, counts as SIN_FIRMA rather than INVALIDA.
        assertEquals(Resultado.SIN_FIRMA, verificar(d - "firma"))
        assertEquals(Resultado.SIN_FIRMA, verificar(d + ("t" to "+$t")))
        // Without Ed25519 support even a tampered message gives SIN_SOPORTE, so support is decided
        // before the signature is checked.
        assertEquals(Resultado.SIN_SOPORTE, verificar(d + ("cuerpo" to "Leve"), soporta = false))
    }

    /**
     * The same threshold map the Robolectric tests pass to iniciarCentinela.
     */
    private val umbrales = Umbrales.desdeMapa(Anfitrion.UMBRALES)

    /** Samples at 50 Hz resting on z with x shaking by [g] at 3 Hz, and the events they give. */
    private fun DetectorStaLta.muestras(segundos: Double, g: Double, x0: Double = 0.0): List<Evento> =
        (0 until (segundos * 50).toInt()).mapNotNull { n ->
            procesar(x0 + g * sin(2 * PI * 3 * n / 50.0), 0.0, 1.0, 0.02)
        }

    @Test
    fun detectorAvisaAlarmaYTermina() {
        val d = DetectorStaLta(umbrales)
        // Two quiet seconds give nothing. Then 0.4 g at 3 Hz gives Aviso first and Alarma second.
        assertEquals(emptyList<Evento>(), d.muestras(2.0, 0.0))
        val eventos = d.muestras(2.0, 0.4)
        assertTrue(eventos[0] is Evento.Aviso)
        assertTrue(eventos[1] is Evento.Alarma)
        assertEquals(Nivel.ALARMA, d.nivel)
        // ALARMA lasts at least ALARMA_MIN, then ends once the ratio falls below RATIO_FIN.
        assertEquals(emptyList<Evento>(), d.muestras(umbrales.alarmaMin - 2.5, 0.0))
        val fin = d.muestras(10.0, 0.0).single() as Evento.Fin
        assertEquals(Nivel.ALARMA, fin.desde)
        assertTrue(fin.pico >= umbrales.pga)
        assertEquals(Nivel.REPOSO, d.nivel)
    }

    @Test
    fun detectorNoDisparaSinArmarNiTrasMoverse() {
        val calentando = DetectorStaLta(umbrales)
        // Before calent seconds have passed, even 0.4 g shaking gives no event.
        assertEquals(emptyList<Evento>(), calentando.muestras(umbrales.calent - 0.1, 0.4))
        // With a quick low-pass, tilting 0.6 g onto x is a move, not a quake: it rearms and stays
        // quiet for REARME seconds.
        val d = DetectorStaLta(umbrales.copy(tauMovido = 0.1))
        d.muestras(2.0, 0.0)
        // A steady 0.6 g on x gives Movido events only.
        assertEquals(listOf(Evento.Movido), d.muestras(2.0, 0.0, x0 = 0.6).distinct())
        // Shaking right after the move gives nothing but Movido, and the detector stays unarmed.
        assertEquals(emptyList<Evento>(), d.muestras(2.0, 0.4, x0 = 0.6).filter { it !is Evento.Movido })
        assertFalse(d.armado)
        // An invalid dt counts as DT_DEFECTO.
        val t = d.t
        d.procesar(0.6, 0.0, 1.0, Double.NaN)
        assertEquals(DetectorStaLta.DT_DEFECTO, d.t - t, 1e-12)
    }

    @Test
    fun reglasDeActualizacion() {
        // A valid manifest. The sha256 is given in upper case and read back in lower case.
        val bien = """{"version":"2.0","versionCode":5,"tamano":10,"sha256":"${"AB".repeat(32)}","archivo":"c-2.apk"}"""
        val p = ReglaActualizacion.leer(bien)!!
        assertEquals("ab".repeat(32), p.sha256)
        // A file name with ../, a size of 0, a non-hex sha256, or a missing versionCode each make
        // leer return null.
        assertNull(ReglaActualizacion.leer(bien.replace("c-2.apk", "../c.apk")))
        assertNull(ReglaActualizacion.leer(bien.replace("\"tamano\":10", "\"tamano\":0")))
        assertNull(ReglaActualizacion.leer(bien.replace("AB", "ZZ")))
        assertNull(ReglaActualizacion.leer(bien.replace("\"versionCode\":5,", "")))
        // The same versionCode as installed gives NADA. For an older install, all three flags set
        // gives ESPERAR_CALMA, all clear gives ESPERAR_WIFI, and only the third set gives
        // INSTALAR.
        assertEquals(Decision.NADA, ReglaActualizacion.decidir(5, p, true, true, true))
        assertEquals(Decision.ESPERAR_CALMA, ReglaActualizacion.decidir(4, p, true, true, true))
        assertEquals(Decision.ESPERAR_WIFI, ReglaActualizacion.decidir(4, p, false, false, false))
        assertEquals(Decision.INSTALAR, ReglaActualizacion.decidir(4, p, false, false, true))
    }

    @Test
    fun reglasDeUbicacion() {
        // A 60-character name comes back as 40 characters after escribir and leer.
        val z = ReglaUbicacion.Zona(8.98, -79.52, "Panamá".repeat(10))
        val guardada = ReglaUbicacion.leer(ReglaUbicacion.escribir(z))!!
        assertEquals(40, guardada.nombre.length)
        // A latitude of 91 and text that isn't JSON both read as null.
        assertNull(ReglaUbicacion.leer("""{"lat":91,"lon":0,"nombre":"x"}"""))
        assertNull(ReglaUbicacion.leer("no es json"))
        // redondear keeps two decimals, so 8.9876 becomes 8.99.
        assertEquals(8.99, ReglaUbicacion.redondear(8.9876), 0.0)
        // With no zone saved, a fix of unknown accuracy registers and one with accuracy 3001 does
        // not. With 8.98 saved, 8.99 keeps the zone while 9.0 changes it.
        assertTrue(ReglaUbicacion.debeCambiar(null, 8.98, -79.52, null))
        assertFalse(ReglaUbicacion.debeCambiar(null, 8.98, -79.52, 3001f))
        assertFalse(ReglaUbicacion.debeCambiar(guardada, 8.99, -79.52, 10f))
        assertTrue(ReglaUbicacion.debeCambiar(guardada, 9.0, -79.52, 10f))
    }
}
