/*
 * Robolectric test of the spy-node mode against a local test server. It rejects a blank node name,
 * runs the watch with the simulated accelerometer, and checks what the espiaUnico sessions resolve
 * to and which requests the server receives.
 */
package com.synoria.centinela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EspiaTest : Anfitrion() {
    @Test
    fun nodoEspiaReportaYSesionUnica() {
        val srv = servidor()
        try {
            val (_, modulo) = abrir()
            val sacudir = acelerometro()
            modulo.call("configurarServidor", srv.url(), CLAVE)
            assertThrows(IllegalArgumentException::class.java) { modulo.call("configurarEspia", srv.url(), " ", "codigo-01") }
            modulo.call("configurarEspia", srv.url(), "nodo-01", "codigo-01")
            assertEquals("nodo-01", (modulo.call("espia") as Map<*, *>)["nodo"])
            modulo.call("iniciarCentinela", UMBRALES)
            servicios()

            // A minute at rest: a heartbeat with its six peaks.
            sacudir(61.0, 0.0)
            // A one-shot session started while nothing shakes resolves to timeout. A session
            // started just before shaking resolves to tremor.
            assertEquals("timeout", esperar(modulo.callAsync("espiaUnico", true)).value)
            val sesion = modulo.callAsync("espiaUnico", true)
            sacudir(2.0, 0.4)
            assertEquals("tremor", esperar(sesion).value)

            // Each request reduces to its route plus either its tipo or the number of p_picos
            // entries.
            val recibido = { srv.recibidos.map { listOf(it["ruta"], it["tipo"] ?: (it["p_picos"] as List<*>?)?.size) } }
            // Requests reach the server while the test runs on, so hasta waits for the ALARMA
            // ingest before the other checks.
            hasta { listOf("/functions/v1/ingesta", "ALARMA") in recibido() }
            assertTrue(listOf("/rest/v1/rpc/latido_nodo", 6) in recibido())
            assertTrue(listOf("/functions/v1/espia_unico", "VIGILANDO") in recibido())
            assertTrue(listOf("/functions/v1/espia_unico", "MOVIMIENTO") in recibido())
        } finally {
            srv.detener()
        }
    }
}
