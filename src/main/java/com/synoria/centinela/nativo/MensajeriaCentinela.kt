/*
 * Receives FCM data messages and token refreshes. A message is dropped unless
 * FirmaAlerta.verificar returns VALIDA or SIN_SOPORTE, and is also dropped whenever
 * Preferencias.espia returns an origin. Whatever remains is routed by its "tipo" field to Alarma
 * calls, and only "alerta" messages are also handed on to CentinelaNativoModule.
 */
package com.synoria.centinela.nativo

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MensajeriaCentinela : FirebaseMessagingService() {

    /**
     * Mensajes de datos de FCM. Según el campo "tipo":
     *  - tipo=espia → aviso local directo;
     *  - tipo=sismo → aviso local;
     *  - tipo=alerta → cierre, alarma o aviso local + reenvío al módulo nativo.
     */
    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val resultado = FirmaAlerta.verificar(d)
        // Solo VALIDA y SIN_SOPORTE se procesan; el resto se desecha.
        if (resultado != FirmaAlerta.Resultado.VALIDA &&
            resultado != FirmaAlerta.Resultado.SIN_SOPORTE
        ) {
            Log.w("Centinela", "Mensaje FCM rechazado: $resultado")
            return
        }
        // This check runs after verification, so a rejected message is still logged while an espia
        // origin is set, and an accepted one is dropped silently.
        if (Preferencias.espia(this) != null) return // con espía configurado se ignoran los mensajes
        if (d["tipo"] == "espia") {
            val titulo = d["titulo"] ?: "Aviso del espía"
            val cuerpo = d["cuerpo"] ?: ""
            // Alarma.mostrar is reached only when unico is "true" and nivel is "ALARMA"; unico
            // "true" with any other nivel adds vibrarFuerte after avisoEspia.
            if (d["unico"] == "true" && d["nivel"] == "ALARMA") Alarma.mostrar(this, titulo, cuerpo)
            else {
                Alarma.avisoEspia(this, d["nodo"] ?: "", d["nivel"] ?: "AVISO", titulo, cuerpo)
                if (d["unico"] == "true") Alarma.vibrarFuerte(this)
            }
            return
        }
        if (d["tipo"] == "sismo") {
            Alarma.aviso(this, d["titulo"] ?: "Sismo fuerte confirmado", d["cuerpo"] ?: "")
            return
        }
        // Any other or missing "tipo" ends here with no effect.
        if (d["tipo"] != "alerta") return
        val titulo = d["titulo"] ?: "Centinela Sísmico"
        val cuerpo = d["cuerpo"] ?: ""
        // cerrada is tested first, so a closed alert that also says nivel ALARMA goes to
        // Alarma.cerrar; every branch is then forwarded, including closures.
        when {
            d["cerrada"] == "true" -> Alarma.cerrar(this)
            d["nivel"] == "ALARMA" -> Alarma.mostrar(this, titulo, cuerpo)
            else -> Alarma.aviso(this, titulo, cuerpo)
        }
        // Reenvía los datos completos de la alerta al módulo nativo.
        CentinelaNativoModule.reenviarAlerta(d)
    }

    /**
     * The token is stored before it is forwarded, so Preferencias.token already returns it when
     * reenviarToken runs.
     */
    override fun onNewToken(token: String) {
        Preferencias.guardarToken(this, token)
        CentinelaNativoModule.reenviarToken(token)
    }
}
