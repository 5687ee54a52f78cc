/*
 * programar enqueues one unique hourly job that needs a network connection, and each run of that
 * job calls revisar. revisar passes several gates, reads a position with leer and compares it with
 * the zone stored under "ubicacion" using ReglaUbicacion. Only when ReglaUbicacion.debeCambiar
 * agrees does it name the place with nombreDe, store the rounded zone and POST it with registrar.
 * Failures while reading, naming or posting are logged or turned into null instead of propagating.
 */
package com.synoria.centinela.nativo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Cada hora mira dónde está el móvil y, si está en una zona distinta, guarda la zona nueva y la
 * registra en el servidor. Sin permiso de ubicación en segundo plano no hace nada.
 */
object UbicacionAutomatica {
    private const val TAG = "Centinela"
    private const val TRABAJO = "centinela-ubicacion"
    private const val VIGENCIA_MS = 30 * 60 * 1000L  // lecturas guardadas más viejas que esto no sirven
    /**
     * Upper bound in seconds for a one-shot fix in leer; after it the request is cancelled.
     */
    private const val ESPERA_S = 30L

    fun programar(ctx: Context) {
        // Requires a connected network, since registrar needs the server.
        val trabajo = PeriodicWorkRequest.Builder(TrabajoUbicacion::class.java, 1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled job untouched, so repeated calls to programar do not
        // reset the hourly timer.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(TRABAJO, ExistingPeriodicWorkPolicy.KEEP, trabajo)
    }

    /** Por defecto activa: solo se apaga si el dato vale "0". */
    fun activa(ctx: Context): Boolean = Preferencias.dato(ctx, "ubicacion_auto") != "0"

    private fun concedido(ctx: Context, permiso: String) =
        ContextCompat.checkSelfPermission(ctx, permiso) == PackageManager.PERMISSION_GRANTED

    /** Ubicación (aproximada o precisa) y, desde Android 10, también en segundo plano. */
    fun permisoSegundoPlano(ctx: Context): Boolean =
        (concedido(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ||
         concedido(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) &&
            (Build.VERSION.SDK_INT < 29 ||
                concedido(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun revisar(ctx: Context) {
        if (!activa(ctx) || !permisoSegundoPlano(ctx)) return
        // Any non-null value from Preferencias.espia also ends the run before anything is read,
        // stored or sent.
        if (Preferencias.espia(ctx) != null) return
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return
        if (!LocationManagerCompat.isLocationEnabled(lm)) return
        // A thrown read becomes a logged warning, and a null position (no provider, or no fix in
        // time) also ends the run.
        val pos = runCatching { leer(lm) }
            .onFailure { Log.w(TAG, "Ubicación automática: lectura fallida", it) }
            .getOrNull() ?: return

        val conocida = ReglaUbicacion.leer(Preferencias.dato(ctx, "ubicacion"))
        if (!ReglaUbicacion.debeCambiar(conocida, pos.latitude, pos.longitude,
                if (pos.hasAccuracy()) pos.accuracy else null)
        ) return   // sigue en la misma zona

        val nombre = nombreDe(ctx, pos) ?: "Mi ubicación"
        val zona = ReglaUbicacion.Zona(
            ReglaUbicacion.redondear(pos.latitude), ReglaUbicacion.redondear(pos.longitude), nombre)
        // The zone is stored before the POST, so a failed registration is not retried by later
        // runs while debeCambiar sees no change.
        Preferencias.guardarDato(ctx, "ubicacion", ReglaUbicacion.escribir(zona))
        Log.i(TAG, "Ubicación automática: zona nueva ${zona.nombre}")
        registrar(ctx, zona)
    }

    /**
     * La última ubicación conocida más precisa de menos de [VIGENCIA_MS]; si no hay ninguna,
     * pide una lectura única y espera hasta [ESPERA_S] segundos.
     */
    @SuppressLint("MissingPermission")
    private fun leer(lm: LocationManager): Location? {
        val proveedores = lm.getProviders(true)
        val candidatos = proveedores
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        // Example: a fix 10 minutes old with 20 m accuracy beats a 5-minute-old one with 50 m; a
        // fix without accuracy ranks last via Float.MAX_VALUE.
        candidatos.filter { System.currentTimeMillis() - it.time < VIGENCIA_MS }
            .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
            ?.let { return it }

        // No hay nada reciente: lectura única. Se prefiere "fused" (Android 12+), luego la red
        // y por último el GPS.
        val proveedor = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                LocationManager.FUSED_PROVIDER in proveedores -> LocationManager.FUSED_PROVIDER
            LocationManager.NETWORK_PROVIDER in proveedores -> LocationManager.NETWORK_PROVIDER
            LocationManager.GPS_PROVIDER in proveedores -> LocationManager.GPS_PROVIDER
            else -> return null
        }
        var simple: Location? = null
        val fin = CountDownLatch(1)
        val cancel = CancellationSignal()
        // The executor calls run() directly, so the callback runs on the thread that delivers it;
        // it stores the fix, possibly null, and releases the latch.
        LocationManagerCompat.getCurrentLocation(
            lm, proveedor, cancel, { it.run() },   // executor directo
        ) { simple = it; fin.countDown() }
        // On timeout the request is cancelled, and simple stays null unless the callback has
        // already fired.
        if (!fin.await(ESPERA_S, TimeUnit.SECONDS)) cancel.cancel()
        return simple
    }

    /** Nombre legible de la zona según el geocoder, o null si no hay. */
    private fun nombreDe(ctx: Context, pos: Location): String? {
        if (!Geocoder.isPresent()) return null
        return try {
            val direccion = Geocoder(ctx, Locale.forLanguageTag("es-PA"))
                .getFromLocation(pos.latitude, pos.longitude, 1)
                ?.firstOrNull()
            // Most specific first: city, then neighbourhood, then wider administrative areas;
            // blank entries are skipped, and if all are blank the result is null.
            listOf(direccion?.locality, direccion?.subLocality, direccion?.subAdminArea, direccion?.adminArea)
                .firstOrNull { !it.isNullOrBlank() }
        } catch (e: Throwable) { null }   // sin red o sin geocoder: queda sin nombre
    }

    private fun registrar(ctx: Context, z: ReglaUbicacion.Zona) {
        // Without a server URL or token nothing is sent, but the zone stays saved locally.
        val url = Preferencias.servidorUrl(ctx) ?: return
        val token = Preferencias.token(ctx) ?: return  // sin token FCM no se registra
        val body = JSONObject()
            .put("tipo", "fcm").put("token", token)
            .put("lat", z.lat).put("lon", z.lon).toString()
        runCatching {
            val conn = (URL("$url/functions/v1/suscribir").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
            try {
                conn.outputStream.use { it.write(body.toByteArray()) }
                // A non-2xx status is only logged; nothing retries it.
                if (conn.responseCode !in 200..299) {
                    Log.w(TAG, "Ubicación automática: suscribir respondió ${conn.responseCode}")
                }
            } finally {
                // Runs even when writing the body throws, so the connection is always released
                // before the failure is logged.
                conn.disconnect()
            }
        }.onFailure { Log.w(TAG, "Ubicación automática: sin conexión", it) }
    }
}
