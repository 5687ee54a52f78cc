/*
 * Handles the status broadcast from the package installer and records the outcome through
 * Actualizador. For a pending user action, it shows the installer's confirmation screen directly
 * when the app is visible and otherwise through a notification. Success and failures only store a
 * state string.
 */
package com.synoria.centinela.nativo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Recibe el resultado del instalador de paquetes: pide la confirmación del
 * usuario si hace falta y anota el estado en [Actualizador].
 */
class ResultadoInstalacion : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a status defaults to failure, so it lands in the else branch and is
        // stored as "error".
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmar: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Without a confirmation intent the receiver returns and no state is stored.
                confirmar ?: return
                // Needed because the activity is started from a receiver context, not from an
                // activity.
                confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // El instalador espera que el usuario confirme.
                Actualizador.guardarEstado(ctx, "confirmar")
                // The && short-circuits, so startActivity is tried only while the app is visible.
                // An exception from it counts as not opened.
                val abierto = Actualizador.appVisible() &&
                    runCatching { ctx.startActivity(confirmar) }.isSuccess
                if (!abierto) {
                    // Si la app no está visible o no se pudo abrir el diálogo,
                    // la confirmación se pide con una notificación.
                    Actualizador.notificar(
                        ctx,
                        "Actualización de Centinela lista",
                        "Toca para instalarla. Solo se pide la primera vez.",
                        confirmar,
                    )
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Actualizador.guardarEstado(ctx, "al_dia")
            else -> {
                val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w("Centinela", "Actualización: estado $status $mensaje")
                Actualizador.guardarEstado(
                    ctx,
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "cancelada" else "error",
                    extra = mensaje,
                )
            }
        }
    }
}
