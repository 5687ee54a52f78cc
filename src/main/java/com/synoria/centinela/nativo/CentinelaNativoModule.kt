/*
 * Exposes the CentinelaNativo module to JavaScript through Expo's module DSL, forwarding each call
 * to the sentinel service, the stored preferences, the alarm, photo, update and location helpers,
 * and the Android settings screens. On creation, the module registers itself in a static weak
 * reference so the companion forwarders can push alert and token events. It also installs its
 * listener on ServicioCentinela so sensor events reach JS as onCentinela, onLote and onEstado.
 * Photo capture keeps one pending promise and target file in fields: abrirParaFoto sets them and
 * OnActivityResult consumes and clears them.
 */
package com.synoria.centinela.nativo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Puente JS <-> Kotlin del módulo CentinelaNativo.
 */
class CentinelaNativoModule : Module() {

    /**
     * Resolved on every access, so a call made after the React context is gone throws instead of
     * using a stale context.
     */
    private val ctx: Context
        get() = appContext.reactContext ?: throw IllegalStateException("Sin contexto de Android")

    override fun definition() = ModuleDefinition {
        Name("CentinelaNativo")
        Events("onCentinela", "onLote", "onEstado", "onAlerta", "onToken")

        OnCreate {
            instancia = WeakReference(this@CentinelaNativoModule)
            ServicioCentinela.escucha = escucha
            Alarma.crearCanales(ctx)
        }
        OnDestroy {
            // The identity check clears the listener only if it is still this instance's, so a
            // newer module that already registered is left in place.
            if (ServicioCentinela.escucha === escucha) ServicioCentinela.escucha = null
        }

        // Centinela
        Function("iniciarCentinela") { config: Map<String, Any?> ->
            ServicioCentinela.iniciar(ctx, HashMap(config))
        }
        Function("detenerCentinela") { ServicioCentinela.detener(ctx) }
        Function("estado") {
            val pm = ctx.getSystemService(PowerManager::class.java)
            mapOf(
                "centinela" to ServicioCentinela.activo,
                "notificaciones" to
                    NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
                "pantallaCompleta" to Alarma.puedePantallaCompleta(ctx),
                "sobreOtrasApps" to Settings.canDrawOverlays(ctx),
                "sinOptimizarBateria" to pm.isIgnoringBatteryOptimizations(ctx.packageName),
                "ubicacionSegundoPlano" to UbicacionAutomatica.permisoSegundoPlano(ctx),
                "android" to Build.VERSION.SDK_INT,
                "fabricante" to Build.MANUFACTURER,
            )
        }

        // FCM
        AsyncFunction("tokenFcm") { promesa: Promise ->
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                // Rejecting early avoids calling FirebaseMessaging.getInstance() when no
                // FirebaseApp was initialised, for example in a build without Firebase
                // configuration.
                promesa.reject("FCM_NO_CONFIGURADO", "Firebase no está configurado en esta compilación", null)
                return@AsyncFunction
            }
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { promesa.resolve(it) }
                .addOnFailureListener { promesa.reject("FCM_ERROR", it.message, it) }
        }

        // Dispositivo
        Function("idDispositivo") {
            // Returns the stored id, or creates a 32-character hex id (a UUID with its dashes
            // removed) and persists it, so every later call returns the same value.
            Preferencias.dato(ctx, "dispositivo") ?: UUID.randomUUID().toString().replace("-", "")
                .also { Preferencias.guardarDato(ctx, "dispositivo", it) }
        }
        Function("leerDato") { clave: String -> Preferencias.dato(ctx, clave) }
        Function("guardarDato") { clave: String, valor: String ->
            Preferencias.guardarDato(ctx, clave, valor)
        }
        // Invalid input is ignored without error: the server is saved only when the URL uses https
        // and the key is not blank.
        Function("configurarServidor") { url: String, clave: String ->
            if (url.startsWith("https://") && clave.isNotBlank()) {
                Preferencias.guardarServidor(ctx, url.trimEnd(*charArrayOf()), clave)
            }
        }

        // Nodo espía
        Function("configurarEspia") { urlEspia: String, nodo: String, clave: String ->
            require(Regex("[A-Za-z0-9_-]+").matches(nodo)) { "Nodo inválido" }
            // Both the node and the code must be one or more letters, digits, underscores or
            // hyphens; a failed require throws IllegalArgumentException back to the JS caller.
            require(Regex("[A-Za-z0-9_-]+").matches(clave)) { "Código inválido" }
            require(urlEspia.startsWith("https://")) { "Servidor inválido" }
            Preferencias.guardarEspia(ctx, urlEspia.trimEnd(*charArrayOf()), nodo, clave)
            // Restarted so the running service picks up the new node settings.
            ServicioCentinela.reiniciar(ctx)
        }
        Function("quitarEspia") {
            Preferencias.quitarEspia(ctx)
            ServicioCentinela.reiniciar(ctx)
        }
        // Returns null when no node is configured; otherwise the last report fields are null if
        // nothing has been reported yet.
        Function("espia") {
            Preferencias.espia(ctx)?.let { pref ->
                val ultimo = Preferencias.ultimoReporte(ctx)
                mapOf(
                    "nodo" to pref.nodo,
                    "ultimoTipo" to ultimo?.first,
                    "ultimoCodigo" to ultimo?.second,
                    "ultimoT" to ultimo?.third?.toDouble(),
                )
            }
        }
        // The waits block, so the work runs on a new thread and the promise is settled from there.
        AsyncFunction("espiaUnico") { reportar: Boolean, promesa: Promise ->
            Thread {
                try {
                    val apertura = Espia.apertura(ctx)
                    val cierre = if (reportar) {
                        val sismografo = Sismografo()
                        // If the seismograph cannot start, it falls back to waiting for the close
                        // only, as when reportar is false.
                        if (sismografo.iniciar()) {
                            try {
                                Espia.esperarTemblor(apertura.url, apertura.token) {
                                    sismografo.esSeguro()
                                }
                            } finally {
                                // Stopped in finally so the sensor is released even when the wait
                                // throws.
                                sismografo.detener()
                            }
                        } else {
                            Espia.esperarCierre(apertura.url, apertura.token, null)
                        }
                    } else {
                        Espia.esperarCierre(apertura.url, apertura.token, null)
                    }
                    // Only "tremor" (reported as MOVIMIENTO with 1) and "timeout" (VIGILANDO with
                    // 0) send a report; any other close value is just returned to JS.
                    when (cierre) {
                        "tremor" -> Espia.reportar(
                            apertura.url, apertura.token, "MOVIMIENTO", 1,
                            Espia.peakFuente,
                        )
                        "timeout" -> Espia.reportar(
                            apertura.url, apertura.token, "VIGILANDO", 0, Espia.peakFuente,
                        )
                    }
                    promesa.resolve(cierre)
                } catch (e: Exception) {
                    promesa.reject("ESPIA", e.message, e)
                }
            }.start()
        }

        // Fotos
        AsyncFunction("tomarFoto") { promesa: Promise ->
            abrirParaFoto(promesa) { destino ->
                Fotos.intentCamara(ctx, destino) to CODIGO_CAMARA
            }
        }
        AsyncFunction("elegirFoto") { promesa: Promise ->
            abrirParaFoto(promesa) { Fotos.intentGaleria() to CODIGO_GALERIA }
        }
        // Results with other request codes belong to other modules and are left alone.
        OnActivityResult { _, datos ->
            if (datos.requestCode != CODIGO_CAMARA && datos.requestCode != CODIGO_GALERIA) return@OnActivityResult
            val promesa = promesaFoto ?: return@OnActivityResult
            val destino = archivoFoto
            // The pending state is cleared before any processing, so a new photo request can start
            // while this one is still being handled.
            promesaFoto = null
            archivoFoto = null
            // On cancel or a missing target file, the temporary file is deleted and the promise
            // resolves to null, not an error.
            if (datos.resultCode != android.app.Activity.RESULT_OK || destino == null) {
                destino?.delete()
                promesa.resolve(null)
                return@OnActivityResult
            }
            Thread {
                try {
                    val procesada = if (datos.requestCode == CODIGO_CAMARA) {
                        Fotos.quedarCon(destino)
                    } else {
                        // For the gallery, the picked image is read from the returned URI using
                        // destino, which is then always deleted, whether or not a result was
                        // produced.
                        datos.data?.let { Fotos.desdeGaleria(ctx, it, destino) }.also {
                            destino.delete()
                        }
                    }
                    val ref = procesada?.let { Fotos.reducir(ctx, it) }
                    // Resolves on the UI thread when an activity is available; the elvis branch
                    // resolves directly when there is no activity, because runOnUiThread returns
                    // Unit and only the null case reaches it.
                    appContext.currentActivity?.runOnUiThread {
                        promesa.resolve(ref)
                    } ?: promesa.resolve(ref)
                } catch (e: Exception) {
                    destino.delete()
                    promesa.reject("ERR_FOTO", e.message, e)
                }
            }.start()
        }
        Function("borrarFoto") { ref: String -> Fotos.borrar(ctx, ref) }

        // Seguidos
        Function("seguidos") { Preferencias.seguidos(ctx) }
        Function("guardarSeguidos") { json: String -> Preferencias.guardarSeguidos(ctx, json) }

        // Alarma
        Function("probarAlarma") {
            Alarma.mostrar(ctx, "[PRUEBA] SISMO", "Esto es una prueba de la alarma.")
        }
        Function("cerrarAlarma") { Alarma.cerrar(ctx) }

        Function("abrirAjustesPantallaCompleta") {
            // API 34 and later have a dedicated full-screen-intent permission page; older versions
            // open the app's notification settings.
            val intent = if (Build.VERSION.SDK_INT >= 34) {
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${ctx.packageName}"),
                )
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            }
            // NEW_TASK is needed because the context used to start the activity may not be an
            // Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        Function("abrirAjustesSobreOtrasApps") {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${ctx.packageName}"),
            )
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        Function("pedirSinOptimizarBateria") {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${ctx.packageName}"),
            )
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // Actualizaciones y ubicación
        Function("programarActualizaciones") { Actualizador.programar(ctx) }
        Function("programarUbicacion") { UbicacionAutomatica.programar(ctx) }
        Function("buscarActualizacion") { Actualizador.buscarAhora(ctx) }
        Function("infoActualizacion") {
            val (nombre, codigo) = Actualizador.versionLocal(ctx)
            mapOf(
                "version" to nombre,
                "versionCode" to codigo.toDouble(),
                "puedeInstalar" to Actualizador.puedeInstalar(ctx),
                "estado" to Preferencias.dato(ctx, "actualizacion"),
            )
        }
        Function("abrirAjustesInstalar") {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"),
            )
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        Function("abrirAjustesApp") {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${ctx.packageName}"),
            )
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Allows one photo at a time: a second request while one is pending is rejected, and the state
     * is set only after the target file and intent exist.
     */
    private fun abrirParaFoto(
        promesa: Promise,
        construir: (File) -> Pair<Intent, Int>,
    ) {
        val actividad = appContext.currentActivity ?: return promesa.reject(
            "ERR_FOTO", "La app no está a la vista", null,
        )
        if (promesaFoto != null) return promesa.reject("ERR_FOTO", "Ya hay una foto en curso", null)
        val destino = Fotos.nuevoOriginal(ctx)
        val (intent, codigo) = construir(destino)
        promesaFoto = promesa
        archivoFoto = destino
        try {
            actividad.startActivityForResult(intent, codigo)
        } catch (e: ActivityNotFoundException) {
            // The state is rolled back so a missing camera or gallery app does not block later
            // attempts.
            promesaFoto = null
            archivoFoto = null
            promesa.reject("ERR_SIN_CAMARA", "No hay una app de cámara o de fotos en este teléfono", e)
        }
    }

    /**
     * The listener is created with the module and has no other state; each callback forwards one
     * event to JS.
     */
    private val escucha = object : ServicioCentinela.Escucha {
        override fun alEvento(tipo: String, pico: Double, ratio: Double) {
            sendEvent("onCentinela", mapOf("tipo" to tipo, "pico" to pico, "ratio" to ratio))
        }
        // "m" carries column 0 of every sample; ratio and lta come from columns 1 and 2 of the
        // last sample only, or 0.0 for an empty batch.
        override fun alLote(muestras: List<FloatArray>, nivel: String, armado: Boolean, movido: Boolean) {
            sendEvent(
                "onLote",
                mapOf(
                    "m" to muestras.map { it[0].toDouble() },
                    "ratio" to (muestras.lastOrNull()?.get(1)?.toDouble() ?: 0.0),
                    "lta" to (muestras.lastOrNull()?.get(2)?.toDouble() ?: 0.0),
                    "nivel" to nivel,
                    "armado" to armado,
                    "movido" to movido,
                ),
            )
        }
        override fun alEstado(activo: Boolean) {
            sendEvent("onEstado", mapOf("activo" to activo))
        }
    }

    /**
     * Set together by abrirParaFoto and cleared together when a result arrives or launching fails.
     */
    private var promesaFoto: Promise? = null
    private var archivoFoto: File? = null

    companion object {
        /**
         * Distinct request codes let OnActivityResult tell camera and gallery results apart and
         * ignore everything else.
         */
        private const val CODIGO_CAMARA = 7301
        private const val CODIGO_GALERIA = 7302

        /**
         * Weak, so the static reference does not keep a destroyed module alive; the forwarders do
         * nothing once it is cleared.
         */
        private var instancia: WeakReference<CentinelaNativoModule>? = null

        /** Reenvía a JS los datos de una alerta recibida. */
        fun reenviarAlerta(datos: Map<String, String>) {
            instancia?.get()?.sendEvent("onAlerta", datos)
        }

        /**
         * Has no effect when no live module instance is registered.
         */
        fun reenviarToken(token: String) {
            instancia?.get()?.sendEvent("onToken", mapOf("token" to token))
        }
    }
}
