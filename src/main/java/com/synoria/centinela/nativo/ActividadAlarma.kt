/*
 * Builds a full-screen alarm view in code and keeps it shown over the lock screen. onCreate
 * records the instance in a weak static and picks a camera with a flash. It then starts a
 * self-rescheduling runnable that alternates the background and torch, and starts the siren.
 * Silencing calls Alarma.cerrar and then finishes. onDestroy stops the flashing and forces the
 * torch off. Other code can finish the open instance through cerrarAbierta.
 */
package com.synoria.centinela.nativo

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Pantalla de alarma. Se muestra aun con pantalla bloqueada (setShowWhenLocked/turnScreenOn),
 * inicia la sirena y, salvo que el usuario lo haya desactivado, hace destello con la linterna.
 * El botón silencia la alarma y cierra la pantalla.
 */
class ActividadAlarma : Activity() {

  /**
   * Bound to the main looper, so destello runs on the UI thread and can repaint views.
   */
  private val manejador = Handler(Looper.getMainLooper())
  /**
   * Camera id whose torch is toggled; stays null when flashing is disabled or no camera reports a
   * flash.
   */
  private var linterna: String? = null
  private var encendido = false
  private var raiz: LinearLayout? = null

  /**
   * Each run flips encendido, repaints the background, sets the torch to match and reposts itself
   * 500 ms later. That gives one on/off cycle per second until onDestroy removes it. runCatching
   * keeps a torch failure from stopping the screen flashing.
   */
  private val destello = object : Runnable {
    override fun run() {
      encendido = !encendido
      raiz?.setBackgroundColor(Color.parseColor(if (encendido) "#C8102E" else "#5C0715"))
      linterna?.let { id -> runCatching { getSystemService(CameraManager::class.java).setTorchMode(id, encendido) } }
      manejador.postDelayed(this, 500)
    }
  }

  override fun onCreate(estado: Bundle?) {
    super.onCreate(estado)
    // Set first, so cerrarAbierta can find this instance even while setup is still running.
    abierta = WeakReference(this)

    // setShowWhenLocked and setTurnScreenOn exist from API 27. On older versions only the
    // keep-screen-on flag is applied.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Missing extras fall back to "SISMO" and an empty body.
    val titulo = intent.getStringExtra("titulo") ?: "SISMO"
    val cuerpo = intent.getStringExtra("cuerpo") ?: ""
    raiz = construirVista(titulo, cuerpo)
    setContentView(raiz)

    // Destello solo si el usuario lo activó (por defecto sí).
    if (Preferencias.dato(this, "destello") != "no") {
      // Takes the first camera whose FLASH_INFO_AVAILABLE is true, and `== true` treats a null
      // value as no flash. Any exception yields null, so only the background flashes.
      linterna = runCatching {
        val cm = getSystemService(CameraManager::class.java)
        cm.cameraIdList.firstOrNull { id ->
          cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
      }.getOrNull()
      // The first toggle runs right away; encendido starts false, so it turns the flash on.
      manejador.post(destello)
    }

    Sirena.iniciar()
  }

  /**
   * Converts dp to pixels with the display density and truncates; at density 2.0, 28 dp becomes 56
   * px.
   */
  private fun dp(v: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics,
  ).toInt()

  private fun construirVista(titulo: String, cuerpo: String): LinearLayout {
    val rojo = Color.parseColor("#C8102E")
    val encabezado = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_VERTICAL
      setBackgroundColor(rojo)
      setPadding(dp(28f), dp(40f), dp(28f), dp(40f))
    }
    encabezado.addView(TextView(this).apply {
      // The heading is "PRUEBA" only for titles starting with "[PRUEBA]", and "SISMO" otherwise.
      // The title text itself is never shown.
      text = if (titulo.startsWith("[PRUEBA]")) "PRUEBA" else "SISMO"
      setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 72f)
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    })
    listOf("AGÁCHATE", "CÚBRETE", "SUJÉTATE").forEach { paso ->
      encabezado.addView(TextView(this).apply {
        text = paso; setTextColor(rojo); setBackgroundColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        setPadding(dp(14f), dp(4f), dp(14f), dp(4f))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8f) }
      })
    }
    encabezado.addView(TextView(this).apply {
      // A fixed safety line is appended; an empty cuerpo leaves a blank first line.
      text = "$cuerpo\nAléjate de ventanas y de objetos que puedan caer."
      setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
      setPadding(0, dp(20f), 0, dp(28f))
    })
    encabezado.addView(Button(this).apply {
      text = "Silenciar alarma"; setTextColor(Color.WHITE)
      setBackgroundColor(Color.parseColor("#111518"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); minHeight = dp(60f)
      setOnClickListener { silenciar() }
    })
    return encabezado
  }

  private fun silenciar() {
    Alarma.cerrar(this)
    finish()
  }

  override fun onDestroy() {
    manejador.removeCallbacks(destello)
    linterna?.let { id -> runCatching { getSystemService(CameraManager::class.java).setTorchMode(id, false) } }
    super.onDestroy()
    // Cleared only if the reference still points here, so an instance that replaced it is kept.
    if (abierta?.get() === this) abierta = null
  }

  companion object {
    private var abierta: WeakReference<ActividadAlarma>? = null

    /** Cierra la actividad de alarma si está abierta. */
    fun cerrarAbierta() {
      // Finishing goes through runOnUiThread, so it can be called from any thread. It does nothing
      // when no instance is open or the reference was collected.
      abierta?.get()?.let { alarma -> alarma.runOnUiThread { alarma.finish() } }
    }
  }
}
