/*
 * Defines the app's colours as opaque ARGB Int constants and groups them into three-tint arrays,
 * each starting with one of the status colours.
 */
package it.dortalin.nasosantemp

/** Gestione colori */
object Colori {
    // palette principale
    const val sfondoprincipale    = 0xFF1E1E26.toInt()
    /**
     * A literal like 0xFF4A4A5A is too large for Int, so Kotlin reads it as a Long. toInt() keeps
     * the low 32 bits, giving a negative Int with the same ARGB bits and alpha 0xFF.
     */
    const val bordocampo          = 0xFF4A4A5A.toInt()
    const val sfondocampo         = 0xFF2D2D37.toInt()
    const val testoinput          = 0xFFB8DEFF.toInt()
    const val testoprincipale     = 0xFFC8C8D2.toInt()
    const val bottoneneutro       = 0xFF4A4A6A.toInt()
    const val bottoneprimario     = 0xFF149650.toInt()
    const val statoverde          = 0xFF4CAF50.toInt()
    const val statogiallo         = 0xFFFFC107.toInt()
    const val statorosso          = 0xFFF44336.toInt()
    const val statook             = 0xFF64C864.toInt()
    const val statoerrore         = 0xFFE05555.toInt()
    const val attenzione          = 0xFFFFB432.toInt()
    const val separatore          = 0xFF3A3A4A.toInt()
    const val pannello            = 0xFF2A2A36.toInt()
    const val areascura           = 0xFF16161E.toInt()
    const val nota                = 0xFF8CC8FF.toInt()
    const val statobordo          = 0xFF000000.toInt()
    const val accento             = 0xFF64C8FF.toInt()

    // palette della schermata impostazioni: la prima tinta è il colore di stato
    val palettaverde  = intArrayOf(statoverde, 0xFF8BC34A.toInt(), 0xFF009688.toInt())
    /**
     * Index 0 refers to the matching stato constant, so editing that constant also changes the
     * palette's first entry.
     */
    val palettagiallo = intArrayOf(statogiallo, 0xFFFFEB3B.toInt(), 0xFFFF9800.toInt())
    val palettarosso  = intArrayOf(statorosso, 0xFFE91E63.toInt(), 0xFFD32F2F.toInt())
    /**
     * Begins with opaque black (statobordo) and adds a dark grey and opaque white.
     */
    val palettabordo  = intArrayOf(statobordo, 0xFF424242.toInt(), 0xFFFFFFFF.toInt())
}
