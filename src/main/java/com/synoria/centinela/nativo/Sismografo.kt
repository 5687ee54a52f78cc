/*
 * Local check of the one-shot spy session. It has no sensor of its own: it reads the detector that
 * watch mode already runs, and keeps the peak of what it measures in Espia.peakFuente.
 */
package com.synoria.centinela.nativo

/** Sismógrafo de la sesión única, sobre el detector del modo centinela. */
class Sismografo {
    private var detector: DetectorStaLta? = null

    /** false si el modo centinela no está midiendo. */
    fun iniciar(): Boolean {
        detector = ServicioCentinela.detector
        return detector != null
    }

    /** Una sacudida que seguro se siente: el detector llegó a ALARMA. */
    fun esSeguro(): Boolean {
        val d = detector ?: return false
        if (d.nivel != Nivel.REPOSO) Espia.peakFuente = maxOf(Espia.peakFuente, d.pico)
        return d.nivel == Nivel.ALARMA
    }

    fun detener() {
        detector = null
    }
}
