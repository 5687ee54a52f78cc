package com.synoria.centinela

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest : Anfitrion() {
    @Test
    fun arrancaYMuestraMainConElModulo() {
        val (actividad, modulo) = abrir()
        assertEquals("main", host.component)
        val estado = modulo.call("estado") as Map<*, *>
        assertEquals(false, estado["centinela"])
        assertEquals(35, estado["android"])
        assertTrue(estado.containsKey("pantallaCompleta"))
        assertFalse(actividad.get().isFinishing)
    }

    @Test
    fun atrasEnAndroid11MueveLaTareaAlFondo() {
        val (actividad, _) = abrir()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        actividad.get().onBackPressed()
        assertFalse(actividad.get().isFinishing)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        actividad.get().onBackPressed()
        assertTrue(actividad.get().isFinishing)
    }
}
