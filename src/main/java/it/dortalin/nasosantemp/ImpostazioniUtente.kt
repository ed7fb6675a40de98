/*
 * Persists the overlay's text size, colors, background alpha and battery and CPU thresholds in
 * shared preferences and copies them into OverlayView's mutable properties. salvafnz writes every
 * value plus a "salvato" flag, then calls applicafnz to push them into OverlayView; applicafnz
 * does nothing until that flag exists. ripristinafnz empties the preferences file and sets the
 * defaults directly.
 */
package it.dortalin.nasosantemp

import android.content.Context

object ImpostazioniUtente {

    /**
     * Defaults come from Colori and are applied only by ripristinafnz.
     */
    const val DEFAULT_COLOREVERDE     = Colori.statoverde
    const val DEFAULT_COLOREGIALLO    = Colori.statogiallo
    const val DEFAULT_COLOREROSSO     = Colori.statorosso
    const val DEFAULT_COLOREBORDO     = Colori.statobordo

    const val DEFAULT_DIMENSIONETESTO       = 14f
    const val DEFAULT_ALPHASFONDO           = 64
    /**
     * In each pair the yellow threshold is lower than the red one, for example 40 and 45 for the
     * battery.
     */
    const val DEFAULT_SOGLIAGIALLOBATTERIA  = 40.0f
    const val DEFAULT_SOGLIAROSSOBATTERIA   = 45.0f
    const val DEFAULT_SOGLIAGIALLOCPU       = 60.0f
    const val DEFAULT_SOGLIAROSSOCPU        = 80.0f

    fun applicafnz(contesto: Context) {
        val preferenze = contesto.getSharedPreferences(glonomeprefscondiviso, Context.MODE_PRIVATE)
        // Until salvafnz has run once, OverlayView keeps its current values; each getter also
        // falls back to the in-memory value, so a missing key changes nothing.
        if (!preferenze.getBoolean("salvato", false)) return
        OverlayView.dimensionetesto         = preferenze.getFloat("dimensionetesto",        OverlayView.dimensionetesto)
        OverlayView.coloreverde             = preferenze.getInt("coloreverde",              OverlayView.coloreverde)
        OverlayView.coloregiallo            = preferenze.getInt("coloregiallo",             OverlayView.coloregiallo)
        OverlayView.colorerosso             = preferenze.getInt("colorerosso",              OverlayView.colorerosso)
        OverlayView.colorebordo             = preferenze.getInt("colorebordo",              OverlayView.colorebordo)
        OverlayView.alphasfondooverlay      = preferenze.getInt("alphasfondo",              OverlayView.alphasfondooverlay)
        OverlayView.sogliagiallobatteria    = preferenze.getFloat("sogliagiallobatteria",   OverlayView.sogliagiallobatteria)
        OverlayView.sogliarossabatteria     = preferenze.getFloat("sogliarossabatteria",    OverlayView.sogliarossabatteria)
        OverlayView.sogliagiallocpu         = preferenze.getFloat("sogliagiallocpu",        OverlayView.sogliagiallocpu)
        OverlayView.sogliarossacpu          = preferenze.getFloat("sogliarossacpu",         OverlayView.sogliarossacpu)
    }

    fun salvafnz(
        contesto: Context,
        dimensionetesto: Float,
        coloreverde: Int,
        coloregiallo: Int,
        colorerosso: Int,
        colorebordo: Int,
        alphasfondo: Int,
        sogliagiallobatteria: Float,
        sogliarossabatteria: Float,
        sogliagiallocpu: Float,
        sogliarossacpu: Float
    ) {
        // All keys go into one editor; apply writes to disk asynchronously but updates the
        // in-memory preferences at once, so applicafnz below already reads the new values.
        contesto.getSharedPreferences(glonomeprefscondiviso, Context.MODE_PRIVATE).edit()
            .putBoolean("salvato",               true)
            .putFloat("dimensionetesto",         dimensionetesto)
            .putInt("coloreverde",               coloreverde)
            .putInt("coloregiallo",              coloregiallo)
            .putInt("colorerosso",               colorerosso)
            .putInt("colorebordo",               colorebordo)
            .putInt("alphasfondo",               alphasfondo)
            .putFloat("sogliagiallobatteria",    sogliagiallobatteria)
            .putFloat("sogliarossabatteria",     sogliarossabatteria)
            .putFloat("sogliagiallocpu",         sogliagiallocpu)
            .putFloat("sogliarossacpu",          sogliarossacpu)
            .apply()
        applicafnz(contesto)
    }

    fun ripristinafnz(contesto: Context) {
        // clear() empties the whole shared file, including GestoreLog's enabled flag and saved
        // folder URI; the defaults are then set by hand because applicafnz would return early
        // without "salvato".
        contesto.getSharedPreferences(glonomeprefscondiviso, Context.MODE_PRIVATE).edit().clear().apply()
        OverlayView.dimensionetesto         = DEFAULT_DIMENSIONETESTO
        OverlayView.coloreverde             = DEFAULT_COLOREVERDE
        OverlayView.coloregiallo            = DEFAULT_COLOREGIALLO
        OverlayView.colorerosso             = DEFAULT_COLOREROSSO
        OverlayView.colorebordo             = DEFAULT_COLOREBORDO
        OverlayView.alphasfondooverlay      = DEFAULT_ALPHASFONDO
        OverlayView.sogliagiallobatteria    = DEFAULT_SOGLIAGIALLOBATTERIA
        OverlayView.sogliarossabatteria     = DEFAULT_SOGLIAROSSOBATTERIA
        OverlayView.sogliagiallocpu         = DEFAULT_SOGLIAGIALLOCPU
        OverlayView.sogliarossacpu          = DEFAULT_SOGLIAROSSOCPU
    }
}
