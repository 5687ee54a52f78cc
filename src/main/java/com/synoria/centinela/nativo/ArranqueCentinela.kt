/*
 * Receiver for boot and app updates that re-arms scheduled work and then restores watch mode, in a
 * fixed order: scheduling, the update notice, then the resume check.
 */
package com.synoria.centinela.nativo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Al arrancar el teléfono y al actualizarse la app: programa el chequeo de
 *  actualizaciones y la ubicación automática, avisa de la versión instalada
 *  tras una actualización y reanuda el modo centinela si estaba activo y hay
 *  umbrales guardados. Los fallos se omiten sin romper al resto. */
class ArranqueCentinela : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Only the actions in ACCIONES proceed; any other intent returns at once.
        if (intent.action !in ACCIONES) return
        runCatching { Actualizador.programar(ctx) }
        runCatching { UbicacionAutomatica.programar(ctx) }
        // Only after an update are the channels created before Actualizador posts its version
        // notice.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Alarma.crearCanales(ctx)
            Actualizador.guardarEstado(ctx, "al_dia")
            Actualizador.notificar(ctx,
                "Centinela se actualizó a la versión ${Actualizador.versionLocal(ctx).first}",
                "Ya está al día. El modo centinela sigue como estaba.")
        }
        // Resuming needs all three conditions: watch mode was on, the service is not already
        // running, and thresholds are saved.
        if (Preferencias.estabaActivo(ctx) && !ServicioCentinela.activo
            && Preferencias.umbrales(ctx) != null) {
            runCatching { ServicioCentinela.reanudar(ctx) }
        }
    }

    companion object {
        /**
         * QUICKBOOT_POWERON has no Intent constant, so its raw action string is used.
         */
        private val ACCIONES = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
        )
    }
}
