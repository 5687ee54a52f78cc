/*
 * WorkManager job that UbicacionAutomatica.programar schedules hourly; it runs
 * UbicacionAutomatica.revisar and reports success even when that check stops early.
 */
package com.synoria.centinela.nativo

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Corre cada hora (WorkManager puede retrasarlo) y revisa dónde está el móvil. */
class TrabajoUbicacion(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        UbicacionAutomatica.revisar(applicationContext)
        return Result.success()
    }
}
