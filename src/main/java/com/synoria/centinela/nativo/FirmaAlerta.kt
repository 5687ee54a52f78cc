/*
 * Checks an alert's Ed25519 signature against one or more public keys. verificar first requires a
 * signature and a 9–11 digit timestamp, then rejects timestamps too far from the phone clock, then
 * rejects unsupported devices, all before any crypto. Only after that does it rebuild the signed
 * text with texto and try each key in order, returning VALIDA on the first match. Because of this
 * order, an input that fails several checks reports the earliest failure.
 */
package com.synoria.centinela.nativo

import android.os.Build
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.util.Base64
import java.security.spec.X509EncodedKeySpec
import kotlin.math.abs

/**
 * Verificación de la firma Ed25519 de una alerta contra las claves públicas de [CLAVES].
 * Verificar con una clave pública no revela nada que sirva para forjar una firma.
 */
object FirmaAlerta {

    /** Resultado, mirado desde el teléfono. */
    enum class Resultado {
        VALIDA,      // la firma cierra con una de las claves
        INVALIDA,    // la firma no cierra: adulterada, o con firma de otro sistema
        VENCIDA,     // la marca de tiempo se aleja más de [VIGENCIA_S] del reloj del teléfono
        SIN_FIRMA,   // falta la firma o la marca de tiempo no es válida
        SIN_SOPORTE, // Android < 13 (o sin Ed25519) no verifica: se avisa, no se inventa
    }

    /**
     * La o las claves públicas (X.509/SPKI, en base64) aceptadas para verificar.
     */
    val CLAVES: List<String> = listOf(
        "MCowBQYDK2VwAyEAcUAgb4tIsSXEu05+UiYChut8loPEHCS+ay71nBIWU7U=",
    )

    /** Diferencia máxima, en segundos, entre la marca de tiempo de la alerta y el reloj del teléfono. */
    const val VIGENCIA_S = 600L

    /**
     * Arma el texto firmado: los campos en orden fijo, separados por saltos de línea.
     * Tocar un campo y la firma deja de cerrar.
     */
    fun texto(d: Map<String, String>, t: Long): String = listOf(
        "centinela-alerta-v1",
        d["id"] ?: d["nodo"].orEmpty(),
        d["nivel"].orEmpty(),
        d["titulo"].orEmpty(),
        d["cuerpo"].orEmpty(),
        t.toString(),
    ).joinToString("\n")

    /**
     * @param d lo que trae el mensaje: id, nivel, titulo, cuerpo, campos firma y t.
     */
    fun verificar(
        d: Map<String, String>,
        claves: List<String> = CLAVES,
        ahoraS: Long = System.currentTimeMillis() / 1000,
        soporta: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
    ): Resultado {
        val sig = d["firma"]
        // A sign, spaces or any other length gives SIN_FIRMA, not INVALIDA.
        val t = d["t"]?.takeIf { it.matches(Regex("^\\d{9,11}$")) }?.toLong()
        if (sig == null || t == null) return Resultado.SIN_FIRMA
        // The window is symmetric: with ahoraS 2000, t 1400 and t 2600 pass, while t 1399 is
        // VENCIDA.
        if (abs(ahoraS - t) > VIGENCIA_S) return Resultado.VENCIDA
        // Checked before decoding, so an unsupported device reports SIN_SOPORTE even for a
        // malformed signature.
        if (!soporta) return Resultado.SIN_SOPORTE

        val firma = try {
            // A signature that is not base64 gives INVALIDA rather than SIN_FIRMA.
            Base64.getDecoder().decode(sig)
        } catch (e: IllegalArgumentException) {
            return Resultado.INVALIDA
        }
        // t is written back from the parsed Long, so a timestamp sent with leading zeros is signed
        // without them.
        val mensaje = texto(d, t).toByteArray(Charsets.UTF_8)

        // Keys are tried in list order; an empty list gives INVALIDA.
        for (clave in claves) {
            val ok = try {
                // A missing Ed25519 algorithm on any key stops the loop with SIN_SOPORTE, even if
                // keys remain.
                val pub = KeyFactory.getInstance("Ed25519")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(clave)))
                Signature.getInstance("Ed25519").apply {
                    initVerify(pub)
                    update(mensaje)
                }.verify(firma)
            } catch (e: NoSuchAlgorithmException) {
                // No es un fallo de la firma sino de quien mira: se le dice, no se oculta.
                return Resultado.SIN_SOPORTE
            } catch (e: Exception) {
                // Clave mal pegada o firma rota: cuenta como "no cierra", nunca como "pasó".
                false
            }
            if (ok) return Resultado.VALIDA
        }
        return Resultado.INVALIDA
    }
}
