/*
 * Runs Actualizador.revisar as a WorkManager job, passing the "manual" input flag (false when
 * absent), and always reports success.
 */
package com.synoria.centinela.nativo

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Revisa si hay una actualización disponible. */
class TrabajoActualizacion(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        Actualizador.revisar(applicationContext, inputData.getBoolean("manual", false))
        return Result.success()
    }
}
