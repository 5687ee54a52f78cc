/*
 * Carries the result of one DetectorStaLta.procesar call: a level change with its peak and ratio,
 * an end with its level and peak, or Movido.
 */
package com.synoria.centinela.nativo

/**
 * Eventos que emite [DetectorStaLta] en las transiciones.
 */
sealed class Evento {
    data class Aviso(val pico: Double, val ratio: Double) : Evento()
    data class Alarma(val pico: Double, val ratio: Double) : Evento()
    data class Fin(val desde: Nivel, val pico: Double) : Evento()
    /** El nodo se movió en reposo; se rearma tras el tiempo de rearme. */
    object Movido : Evento()
}
