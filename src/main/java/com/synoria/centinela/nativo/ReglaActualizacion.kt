/*
 * Holds pure update rules with no I/O. leer turns a manifest JSON into a Publicada or null, and
 * decidir combines that result with the local versionCode, network, event and manual flags to
 * choose a Decision.
 */
package com.synoria.centinela.nativo

import org.json.JSONObject

/**
 * Reglas puras de actualización: lectura del manifiesto publicado y decisión
 * de si instalar.
 */
object ReglaActualizacion {
    /** Tamaño máximo aceptado del APK publicado (150 MiB). */
    const val TAMANO_MAX = 150L * 1024 * 1024

    data class Publicada(
        val version: String,
        val versionCode: Long,
        val tamano: Long,
        val sha256: String,
        val archivo: String,
    )

    /** Manifiesto → publicada; null si falta un campo o algo no cuadra (fail-closed). */
    fun leer(json: String): Publicada? = runCatching {
        val o = JSONObject(json)
        val p = Publicada(
            version = o.getString("version"),
            versionCode = o.getLong("versionCode"),
            tamano = o.getLong("tamano"),
            sha256 = o.getString("sha256").lowercase(),
            archivo = o.getString("archivo"),
        )
        /**
         * A missing or mistyped field throws inside runCatching and yields null. The hash is
         * lowercased before the regex, so upper-case hex is also accepted.
         */
        when {
            p.versionCode <= 0 -> null
            p.tamano !in 1..TAMANO_MAX -> null
            !Regex("^[0-9a-f]{64}$").matches(p.sha256) -> null
            // The name may only contain letters, digits, dot, underscore and hyphen before ".apk",
            // so "app-1.2.apk" passes and "../x.apk" fails on the slash.
            !Regex("^[A-Za-z0-9._-]{1,80}\\.apk$").matches(p.archivo) -> null
            else -> p
        }
    }.getOrNull()

    enum class Decision { NADA, ESPERAR_WIFI, ESPERAR_CALMA, INSTALAR }

    /**
     * publicada versionCode > local: dato móvil SOLO bajo orden manual; nunca
     * a mitad de un evento.
     */
    fun decidir(local: Long, publicada: Publicada?, conWifi: Boolean, enEvento: Boolean, manual: Boolean): Decision =
        when {
            // The order matters: an equal or older version returns NADA even during an event, and
            // an event wins over the network. For example, local 10 and published 11 with no
            // event, no Wi-Fi and manual true gives INSTALAR.
            publicada == null || publicada.versionCode <= local -> Decision.NADA
            enEvento -> Decision.ESPERAR_CALMA
            !conWifi && !manual -> Decision.ESPERAR_WIFI
            else -> Decision.INSTALAR
        }
}
