/*
 * Sends node events to a server over HTTP and switches a server-side mode on or off for this
 * phone. Both paths start from the Espia stored in Preferencias: without it, enviar returns
 * silently and unico throws. enviar builds the JSON body on the caller's thread and queues the
 * network work on one background thread, so sends run one at a time in call order. latidoDirecto
 * and post return the HTTP status, which enviar uses to decide on retries and then records. unico
 * runs synchronously and reports failures by throwing.
 */
package com.synoria.centinela.nativo

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Envía eventos del nodo al servidor por HTTP POST. Sin espía configurado,
 * no hace nada.
 */
object Reporte {

    /**
     * Connection settings for this node: url is the base that every endpoint path is appended to,
     * and token is sent to authenticate the node.
     */
    data class Espia(val url: String, val nodo: String, val token: String)

    /** Un solo hilo serializa los POST para no bloquear el hilo principal. */
    private val hilo = Executors.newSingleThreadExecutor()

    /** Arma el cuerpo JSON tal como lo espera la Edge Function `ingesta`. */
    fun mensaje(
        nodo: String,
        tipo: String,
        pico: Double?,
        ratio: Double?,
        ruido: Double?,
        epochS: Long,
    ): JSONObject = JSONObject().apply {
        put("nodo", nodo)
        put("tipo", tipo)
        /**
         * Null readings are left out of the body rather than sent as JSON null.
         */
        pico?.let { put("pico_g", it) }
        ratio?.let { put("ratio", it) }
        ruido?.let { put("ruido_g", it) }
        put("epoch_utc", epochS)
    }

    /**
     * Envía un evento en segundo plano: hasta 3 intentos (1 para LATIDO), con
     * espera creciente entre ellos. Los latidos van al RPC `latido_nodo` si hay
     * clave pública; el resto, a la ingesta. Un 2xx, 400, 401 o 429 corta los
     * reintentos. El último código queda guardado en [Preferencias].
     */
    fun enviar(
        ctx: Context,
        tipo: String,
        pico: Double?,
        ratio: Double?,
        ruido: Double?,
        picos: List<Double> = emptyList(),
    ) {
        val e = Preferencias.espia(ctx) ?: return
        // Valores no finitos se descartan: JSONObject.put rechaza infinitos/NaN.
        fun fin(v: Double?): Double? = v?.takeIf { it.isFinite() }
        // Taken once, before queuing, so every retry carries the same timestamp. Integer division
        // truncates, e.g. 12345 ms becomes 12 s.
        val epochS = System.currentTimeMillis() / 1000
        val cuerpo = mensaje(e.nodo, tipo, fin(pico), fin(ratio), fin(ruido), epochS)
        val reintentos = if (tipo == "LATIDO") 1 else 3
        // Read on the caller's thread. When it is null, a LATIDO goes to ingesta as a normal event
        // body instead of the RPC, and picos are not sent.
        val clave = Preferencias.clavePublica(ctx)
        hilo.execute {
            var codigo = 0
            for (intento in 1..reintentos) {
                // Any exception, such as a timeout or IOException, becomes code 0, which is not in
                // the stop list and is therefore retried.
                codigo = runCatching {
                    if (tipo == "LATIDO" && clave != null) {
                        latidoDirecto(e, clave, ruido, picos)
                    } else {
                        post(e, cuerpo.toString())
                    }
                }.getOrDefault(0)
                // A success or one of these client errors stops further attempts. Any other code,
                // e.g. 500 or 0, falls through to the pause and the next attempt.
                if (codigo in 200..299 || codigo == 400 || codigo == 401 || codigo == 429) break
                // The pause also follows the last failed attempt, so a LATIDO that fails still
                // holds the single thread for 1 s before the next queued send.
                Thread.sleep(1_000L * intento) // espera creciente: 1 s, 2 s, 3 s
            }
            // Only the code of the final attempt is stored, or 0 if that attempt ended in an
            // exception.
            Preferencias.guardarUltimoReporte(ctx, tipo, codigo)
        }
    }

    /** RPC directo `latido_nodo`. */
    @Throws(IOException::class, JSONException::class)
    private fun latidoDirecto(e: Espia, clave: String, ruidoG: Double?, picos: List<Double>): Int {
        val conn = URL("${e.url}/rest/v1/rpc/latido_nodo").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 5_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", clave)
            }
            val cuerpo = JSONObject().apply {
                put("p_nodo", e.nodo)
                put("p_token", e.token)
                // Non-finite values are skipped here as well, because this path receives the raw
                // ruido and not the filtered one.
                if (ruidoG != null && ruidoG.isFinite()) put("p_ruido_g", ruidoG)
                // Los picos van todos o ninguno: se descartan si alguno no es
                // finito o cae fuera de [0, 16].
                val ok = picos.filter { it.isFinite() && it in 0.0..16.0 }
                // Example: picos [0.4, 20.0] filter to [0.4]; the sizes differ, so p_picos is
                // omitted. An empty list is omitted too.
                if (ok.isNotEmpty() && ok.size == picos.size) put("p_picos", JSONArray(ok))
            }
            conn.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Un 200 con "no_autorizado" en el cuerpo es un rechazo: se cuenta como 401.
            if (code == 200) {
                // The body is read only on 200; any other code is returned as it is.
                val data = conn.inputStream.bufferedReader().readText()
                if (data.contains("no_autorizado")) return 401
            }
            return code
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Enciende o apaga el puente único. Devuelve la fecha "hasta" que informa
     * el servidor, o null. Síncrono: debe llamarse en un hilo de fondo. Lanza
     * IllegalStateException si falla.
     */
    @Throws(IOException::class, JSONException::class)
    fun unico(ctx: Context, activar: Boolean): String? {
        val e = Preferencias.espia(ctx) ?: throw IllegalStateException("Este teléfono no es espía")
        val clave = Preferencias.clavePublica(ctx)
            ?: throw IllegalStateException("Sin servidor configurado")
        val conn = URL("${e.url}/rest/v1/rpc/espia_unico").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 8_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", clave)
            }
            val cuerpo = JSONObject().apply {
                put("p_nodo", e.nodo)
                put("p_token", e.token)
                put("p_activar", activar)
            }
            conn.outputStream.use {
                it.write(cuerpo.toString().toByteArray(Charsets.UTF_8))
            }
            // Any status other than exactly 200, including other 2xx codes, is turned into an
            // error.
            if (conn.responseCode != 200) throw IllegalStateException("Error ${conn.responseCode}")
            val r = JSONObject(conn.inputStream.bufferedReader().readText())
            // optBoolean yields false when "ok" is absent, so a body without it also counts as a
            // rejection.
            if (!r.optBoolean("ok")) throw IllegalStateException("El servidor no reconoce este espía")
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // returns null.
            return if (r.isNull("hasta")) null else r.getString("hasta")
        } finally {
            conn.disconnect()
        }
    }

    /** POST a la Edge Function `ingesta`. Devuelve el código HTTP. */
    @Throws(IOException::class)
    private fun post(e: Espia, cuerpo: String): Int {
        val conn = URL("${e.url}/functions/v1/ingesta").openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 5_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The ingesta endpoint authenticates with the node token as a bearer header, not
                // with the apikey that the RPC calls use.
                setRequestProperty("Authorization", "Bearer ${e.token}")
            }
            conn.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }
}
