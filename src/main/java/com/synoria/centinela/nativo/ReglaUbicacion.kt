/*
 * Holds pure location rules. distanciaKm measures great-circle distance, leer and escribir convert
 * a Zona to and from JSON, and debeCambiar uses the precision limit and the distance to decide
 * whether a new fix should replace the saved zone.
 */
package com.synoria.centinela.nativo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Reglas puras de ubicación: distancia, redondeo, lectura/escritura de la
 * zona guardada y decisión de re-anclar.
 */
object ReglaUbicacion {
    /** Mínimo desplazamiento (km) para re-anclar. */
    const val MOVIDO_KM = 2.0

    /** Precisión máxima (m) para aceptar un fix. */
    const val PRECISION_MAX_M = 3000f

    /** Zona guardada: centro y nombre. */
    data class Zona(val lat: Double, val lon: Double, val nombre: String)

    /** Distancia haversine en km. */
    fun distanciaKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        /**
         * Uses the mean Earth radius in km; the degree inputs are converted to radians below.
         */
        val r = 6371.0
        val dLat = (lat2 - lat1) * (Math.PI / 180.0)
        val dLon = (lon2 - lon1) * (Math.PI / 180.0)
        val a = sin(dLat / 2).let { it * it } +
            cos(lat1 * (Math.PI / 180.0)) * cos(lat2 * (Math.PI / 180.0)) *
            sin(dLon / 2).let { it * it }
        /**
         * For example, 0.018 degrees of latitude at the same longitude gives about 2.0 km, right
         * at MOVIDO_KM.
         */
        return 2 * r * asin(sqrt(a))
    }

    /** Redondeo a 2 decimales. */
    fun redondear(v: Double): Double = Math.rint(v * 100) / 100

    fun leer(json: String?): Zona? {
        if (json == null) return null
        return runCatching {
            val o = JSONObject(json)
            val z = Zona(o.getDouble("lat"), o.getDouble("lon"), o.getString("nombre"))
            // Malformed JSON, a missing field, coordinates out of range or a blank name all give
            // null.
            z.takeIf { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 && it.nombre.isNotBlank() }
        }.getOrNull()
    }

    /** Serializa la zona; el nombre se recorta a 40 caracteres. */
    fun escribir(z: Zona): String =
        JSONObject().put("lat", z.lat).put("lon", z.lon).put("nombre", z.nombre.take(40)).toString()

    /** Re-anclar si el fix es preciso y no hay centro guardado o se movió ≥ 2 km. */
    fun debeCambiar(guardada: Zona?, lat: Double, lon: Double, precisionM: Float?): Boolean {
        // A null precision counts as acceptable. A fix worse than 3000 m never re-anchors, even
        // when no zone has been saved.
        if (precisionM != null && precisionM > PRECISION_MAX_M) return false
        if (guardada == null) return true
        // The bound is inclusive, so a move of exactly 2.0 km re-anchors.
        return distanciaKm(guardada.lat, guardada.lon, lat, lon) >= MOVIDO_KM
    }
}
