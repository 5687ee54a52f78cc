/*
 * Turns a stream of acceleration samples into shake events. A low-pass filter watches for the node
 * being moved, and a slowly tracking reference is subtracted from each sample to leave the shake
 * magnitude m. A short-term average (sta) and a long-term average (lta) of m, clipped at golpeG,
 * give a ratio that drives the REPOSO → AVISO → ALARMA transitions. All state lives in the
 * instance, so procesar must be called once per sample in time order. Nothing can fire until
 * armed, which happens at u.calent and again u.rearme after each detected move.
 */
package com.synoria.centinela.nativo

/**
 * Detector STA/LTA con máquina de estados REPOSO → AVISO → ALARMA.
 * Todo es determinista: con el mismo flujo de muestras y los mismos umbrales, el resultado
 * es el mismo.
 */
class DetectorStaLta(private val u: Umbrales) {

    /** Tiempo acumulado de dt's (segundos). */
    var t: Double = 0.0; private set
    /**
     * Reference that shake is measured against; it is seeded by the first sample and then moves by
     * the high-pass step k on every sample.
     */
    private var mx = 0.0; private var my = 0.0; private var mz = 0.0 // media/referencia
    /**
     * Position the low-pass is compared with to detect a move; it is only refreshed in REPOSO,
     * while unarmed or on the sample that detects the move.
     */
    private var fx = 0.0; private var fy = 0.0; private var fz = 0.0 // baseline del movido
    private var rx = 0.0; private var ry = 0.0; private var rz = 0.0 // pasa-bajo (eje de impacto)
    private var init = false
    private var tAviso = 0.0; private var tAlarma = 0.0
    private var tCongelada = 0.0
    /**
     * Time at which ratio first fell below ratioFin during AVISO; null while ratio is above it.
     */
    private var tBajo: Double? = null
    private var tEvento = 0.0

    var m = 0.0; private set // magnitud respecto a la referencia
    var hz = 0.0; private set // vertical respecto a la referencia
    var sta = 0.0; private set
    /**
     * Starts at ltaPiso, and every ratio divides by at least ltaPiso, so a tiny lta cannot make
     * the ratio explode.
     */
    var lta = u.ltaPiso; private set
    var ratio = 0.0; private set
    var pico = 0.0; private set
    var nivel: Nivel = Nivel.REPOSO; private set
    var movido = false; private set
    private var armadoDesde = u.calent
    val armado get() = t >= armadoDesde

    /**
     * Procesa una muestra (aceleración ya en g, vector completo). [dtEntrada] en segundos.
     * Devuelve un [Evento] si esta muestra cruza algo; null si no hay cambio relevante.
     * Primero el pasa-bajo y el movido (siempre, aun calentando), recién después
     * media → STA → LTA → transiciones.
     */
    fun procesar(x: Double, y: Double, z: Double, dtEntrada: Double): Evento? {
        // NaN fails both comparisons, so it also falls back to DT_DEFECTO.
        val dt = if (dtEntrada > 0 && dtEntrada <= DT_MAX) dtEntrada else DT_DEFECTO
        t += dt
        // Seeding all three vectors with the first sample means neither a move nor a shake is seen
        // on sample one.
        if (!init) {
            mx = x; my = y; mz = z; rx = x; ry = y; rz = z
            fx = x; fy = y; fz = z; init = true
        }

        // Movido: pasa-bajo + baseline. En reposo, el baseline sigue al pasa-bajo mientras
        // no esté armado y en la muestra que detecta el movido.
        val a = minOf(1.0, dt / u.tauMovido)
        rx += (x - rx) * a
        ry += (y - ry) * a
        rz += (z - rz) * a
        var evento: Evento? = null
        if (nivel == Nivel.REPOSO) {
            // A low-pass drift beyond movidoG from the baseline counts as a move: arming restarts,
            // the reference jumps to the new position and both timers are zeroed, so the tilt is
            // not read as shaking.
            if (hypot3(rx - fx, ry - fy, rz - fz) > u.movidoG) {
                armadoDesde = t + u.rearme
                movido = true
                mx = rx; my = ry; mz = rz
                tAviso = 0.0; tAlarma = 0.0
                evento = Evento.Movido
            }
            // Once armed, the baseline stays put, so slow drift accumulates until it crosses
            // movidoG.
            if (t < armadoDesde || evento != null) {
                fx = rx; fy = ry; fz = rz
            }
        }
        // movido only clears once armed again, so the reference follows the low-pass for the whole
        // rearm window.
        if (movido) { mx = rx; my = ry; mz = rz } // la referencia sigue al pasa-bajo mientras dure

        val dx = x - mx; val dy = y - my; val dz = z - mz
        val desvio = hypot3(dx, dy, dz)
        // Golpe: con el nodo armado, el paso de la media se limita en proporción a golpeG.
        val s = if (armado && desvio > u.golpeG) u.golpeG / desvio else 1.0
        val k = minOf(1.0, dt / u.hp) * s
        mx += dx * k; my += dy * k; mz += dz * k
        // hz and m are taken after the reference step, so they use the updated mx..mz.
        hz = z - mz
        m = hypot3(x - mx, y - my, hz)

        val mClip = minOf(m, u.golpeG)
        sta += (mClip - sta) * minOf(1.0, dt / u.sta)

        // Congelación del piso: mientras el ratio supere ratioFin, el LTA no se actualiza,
        // hasta un máximo de u.lta segundos seguidos.
        val excede = armado && (sta / maxOf(lta, u.ltaPiso)) > u.ratioFin
        // Counts consecutive seconds over ratioFin. Past u.lta seconds the freeze lifts, so a
        // sustained level becomes the new floor.
        tCongelada = if (excede) tCongelada + dt else 0.0
        val congelada = excede && tCongelada <= u.lta
        if (nivel == Nivel.REPOSO && !movido && !congelada) {
            lta += (mClip - lta) * minOf(1.0, dt / u.lta)
        }

        ratio = sta / maxOf(lta, u.ltaPiso)
        if (armado) movido = false

        val fuerte = sta > u.ampMin
        // Any sample below the threshold or with sta at or below ampMin resets its timer, so
        // segAviso and segAlarma need continuous seconds.
        tAviso = if (ratio > u.ratioAviso && fuerte) tAviso + dt else 0.0
        tAlarma = if (ratio > u.ratioAlarma && fuerte) tAlarma + dt else 0.0
        if (nivel != Nivel.REPOSO) pico = maxOf(pico, m)

        when (nivel) {
            Nivel.REPOSO -> {
                if (armado && tAviso >= u.segAviso) {
                    nivel = Nivel.AVISO; tEvento = t; pico = m; tBajo = null
                    return Evento.Aviso(pico, ratio)
                }
            }
            Nivel.AVISO -> {
                // pico keeps growing from the AVISO entry value, so a single peak reaching pga
                // escalates without waiting for segAlarma.
                if (tAlarma >= u.segAlarma || pico >= u.pga) {
                    nivel = Nivel.ALARMA; tEvento = t
                    return Evento.Alarma(pico, ratio)
                } else if (ratio < u.ratioFin) {
                    if (tBajo == null) tBajo = t
                    // AVISO ends only after the ratio stays below ratioFin for longer than
                    // segCalma; a single sample above it clears tBajo.
                    if (t - tBajo!! > u.segCalma) { nivel = Nivel.REPOSO; return Evento.Fin(Nivel.AVISO, pico) }
                } else tBajo = null
            }
            Nivel.ALARMA -> {
                val dEv = t - tEvento
                // ALARMA lasts at least alarmaMin and at most alarmaMax, whatever the ratio.
                if ((dEv > u.alarmaMin && ratio < u.ratioFin) || dEv > u.alarmaMax) {
                    nivel = Nivel.REPOSO; return Evento.Fin(Nivel.ALARMA, pico)
                }
            }
        }
        // Either Movido or null; a level transition has already returned.
        return evento
    }

    private fun hypot3(a: Double, b: Double, c: Double) = kotlin.math.hypot(kotlin.math.hypot(a, b), c)

    companion object {
        /** Asumido si el dt no es positivo (o es NaN) o supera [DT_MAX]. */
        const val DT_DEFECTO = 1.0 / 60.0
        /** Un dt mayor (p. ej. el SO pausando el nodo) se reemplaza por [DT_DEFECTO]. */
        const val DT_MAX = 0.5
    }
}
