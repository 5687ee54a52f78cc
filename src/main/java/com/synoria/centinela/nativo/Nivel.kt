package com.synoria.centinela.nativo

/**
 * Niveles de la máquina de estados de la estación nativa.
 */
enum class Nivel { REPOSO, AVISO, ALARMA }
