/*
 * Builds the detector's thresholds from a map keyed by uppercase names. Each value is converted to
 * Double and must be present.
 */
package com.synoria.centinela.nativo

/**
 * Umbrales del detector: la lista de 19 valores que usa el detector.
 * Aquí NO hay un solo valor por defecto: si falta un umbral en el mapa,
 * desdeMapa lanza IllegalStateException.
 */
data class Umbrales(
    val hp: Double, val sta: Double, val lta: Double,
    val ratioAviso: Double, val ratioAlarma: Double, val ampMin: Double,
    val pga: Double, val segAviso: Double, val segAlarma: Double,
    val ratioFin: Double, val segCalma: Double,
    val alarmaMin: Double, val alarmaMax: Double, val calent: Double,
    val movidoG: Double, val rearme: Double, val tauMovido: Double,
    val golpeG: Double, val ltaPiso: Double,
) {
    companion object {
        /**
         * Accepts any Number, so an Int 5 becomes 5.0. A null value or a non-numeric value such as
         * the string "5" fails like a missing key, and the message names that key.
         */
        private fun Map<String, *>.d(k: String): Double =
            (this[k] as? Number)?.toDouble()
                ?: error("Falta el umbral $k")

        /**
         * Keys are read in constructor order, so the first bad key stops construction. Extra keys
         * in the map are ignored.
         */
        fun desdeMapa(m: Map<String, *>) = Umbrales(
            m.d("HP"), m.d("STA"), m.d("LTA"), m.d("RATIO_AVISO"), m.d("RATIO_ALARMA"),
            m.d("AMP_MIN"), m.d("PGA"), m.d("SEG_AVISO"), m.d("SEG_ALARMA"),
            m.d("RATIO_FIN"), m.d("SEG_CALMA"), m.d("ALARMA_MIN"), m.d("ALARMA_MAX"),
            m.d("CALENT"), m.d("MOVIDO_G"), m.d("REARME"), m.d("TAU_MOVIDO"),
            m.d("GOLPE_G"), m.d("LTA_PISO"),
        )
    }
}
