package com.synoria.centinela.nativo

import androidx.core.content.FileProvider

/**
 * FileProvider propio de la app para compartir archivos con otras apps.
 */
class ProveedorFotos : FileProvider()
