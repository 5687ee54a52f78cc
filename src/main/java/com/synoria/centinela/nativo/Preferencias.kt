/*
 * Keeps the native configuration in one private SharedPreferences file, with one key or key group
 * per setting. Umbrales are stored as a single JSON string and rebuilt through Umbrales.desdeMapa.
 * The espia origin is three strings that are written and removed together, and its last-report
 * keys are cleared on every change. Free data entries share the "dato_" prefix, and readers return
 * null, false or "[]" for anything never saved.
 */
package com.synoria.centinela.nativo

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Almacén persistente de la configuración nativa: umbrales, estado activo,
 * token FCM, sensores seguidos, datos por clave, servidor y origen espía.
 */
object Preferencias {

    /**
     * Every writer below commits with apply(), which updates the in-memory values at once and
     * writes to disk in the background.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("centinela", Context.MODE_PRIVATE)

    fun guardarUmbrales(ctx: Context, u: Umbrales) {
        // These upper-case keys are the only ones umbrales() reads back, so renaming one here
        // changes what Umbrales.desdeMapa receives.
        val o = JSONObject(
            mapOf(
                "HP" to u.hp, "STA" to u.sta, "LTA" to u.lta,
                "RATIO_AVISO" to u.ratioAviso, "RATIO_ALARMA" to u.ratioAlarma,
                "AMP_MIN" to u.ampMin, "PGA" to u.pga,
                "SEG_AVISO" to u.segAviso, "SEG_ALARMA" to u.segAlarma,
                "RATIO_FIN" to u.ratioFin, "SEG_CALMA" to u.segCalma,
                "ALARMA_MIN" to u.alarmaMin, "ALARMA_MAX" to u.alarmaMax,
                "CALENT" to u.calent, "MOVIDO_G" to u.movidoG, "REARME" to u.rearme,
                "TAU_MOVIDO" to u.tauMovido, "GOLPE_G" to u.golpeG,
                "LTA_PISO" to u.ltaPiso,
            ),
        )
        prefs(ctx).edit().putString("umbrales", o.toString()).apply()
    }

    fun umbrales(ctx: Context): Umbrales? {
        val s = prefs(ctx).getString("umbrales", null) ?: return null
        // A stored string that is not valid JSON makes this constructor throw, and the exception
        // reaches the caller.
        val o = JSONObject(s)
        val m = LinkedHashMap<String, Any?>()
        // Values keep the types org.json parsed them as, for example Integer for a whole number
        // and Double for a fraction.
        for (k in o.keys()) m[k] = o.get(k)
        return Umbrales.desdeMapa(m)
    }

    fun guardarActivo(ctx: Context, activo: Boolean) =
        prefs(ctx).edit().putBoolean("activo", activo).apply()

    /**
     * Returns false if activo has never been saved.
     */
    fun estabaActivo(ctx: Context): Boolean = prefs(ctx).getBoolean("activo", false)

    fun guardarToken(ctx: Context, token: String) =
        prefs(ctx).edit().putString("token_fcm", token).apply()

    fun token(ctx: Context): String? = prefs(ctx).getString("token_fcm", null)

    /** Lista de sensores seguidos, como JSON; "[]" si no hay. */
    fun guardarSeguidos(ctx: Context, json: String) =
        prefs(ctx).edit().putString("seguidos", json).apply()

    /**
     * An absent value yields "[]", but a stored string is returned as is, without checking that it
     * is a JSON array.
     */
    fun seguidos(ctx: Context): String = prefs(ctx).getString("seguidos", null) ?: "[]"

    /** Dato por clave, guardado con el prefijo "dato_". */
    fun guardarDato(ctx: Context, clave: String, valor: String) =
        prefs(ctx).edit().putString("dato_$clave", valor).apply()

    /**
     * Because of the prefix, a clave such as "token_fcm" maps to "dato_token_fcm" and cannot
     * overwrite the fixed keys.
     */
    fun dato(ctx: Context, clave: String): String? = prefs(ctx).getString("dato_$clave", null)

    /** Servidor central + su clave pública. */
    fun guardarServidor(ctx: Context, url: String, clave: String) {
        prefs(ctx).edit().putString("servidor_url", url).putString("servidor_clave", clave).apply()
    }

    fun clavePublica(ctx: Context): String? = prefs(ctx).getString("servidor_clave", null)
    fun servidorUrl(ctx: Context): String? = prefs(ctx).getString("servidor_url", null)

    /** Origen espía; al guardarlo se borra el último reporte. */
    fun guardarEspia(ctx: Context, url: String, nodo: String, token: String) {
        // The three strings and the removal of the old report go through one editor, so the new
        // origin is never paired with the previous origin's report.
        prefs(ctx).edit()
            .putString("espia_url", url).putString("espia_nodo", nodo)
            .putString("espia_token", token)
            .remove("espia_ultimo_tipo").remove("espia_ultimo_codigo").remove("espia_ultimo_t")
            .apply()
    }

    fun quitarEspia(ctx: Context) {
        prefs(ctx).edit()
            .remove("espia_url").remove("espia_nodo").remove("espia_token")
            .remove("espia_ultimo_tipo").remove("espia_ultimo_codigo").remove("espia_ultimo_t")
            .apply()
    }

    /**
     * Returns null unless all three strings are present. MensajeriaCentinela treats a non-null
     * result as the signal to ignore FCM messages.
     */
    fun espia(ctx: Context): Reporte.Espia? {
        val p = prefs(ctx)
        val url = p.getString("espia_url", null) ?: return null
        val nodo = p.getString("espia_nodo", null) ?: return null
        val token = p.getString("espia_token", null) ?: return null
        return Reporte.Espia(url, nodo, token)
    }

    /** Último reporte al espía (tipo, código, instante). */
    fun guardarUltimoReporte(ctx: Context, tipo: String, codigo: Int) {
        // The timestamp is wall-clock milliseconds taken at the moment of saving, not when the
        // report was sent.
        prefs(ctx).edit()
            .putString("espia_ultimo_tipo", tipo)
            .putInt("espia_ultimo_codigo", codigo)
            .putLong("espia_ultimo_t", System.currentTimeMillis())
            .apply()
    }

    fun ultimoReporte(ctx: Context): Triple<String, Int, Long>? {
        val p = prefs(ctx)
        val tipo = p.getString("espia_ultimo_tipo", null) ?: return null
        // Presence depends only on tipo; a missing code or time reads as 0.
        return Triple(tipo, p.getInt("espia_ultimo_codigo", 0), p.getLong("espia_ultimo_t", 0L))
    }
}
