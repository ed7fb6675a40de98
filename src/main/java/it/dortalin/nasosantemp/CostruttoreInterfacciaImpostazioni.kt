/*
 * Builds the whole settings screen in code and sets it as the activity's content. The accordion
 * groups for text and colours, thresholds and permissions, followed by the buttons, go into one
 * column inside a ScrollView, which sits between a fixed header and a fixed footer. Controls are
 * shared by closure and by argument. The two SeekBars feed both the live preview and
 * creapulsantifnz. The four threshold fields go to creapulsantifnz as the same instances the user
 * types into. The preview is redrawn from scratch on every slider change, and the permission rows
 * are rebuilt through a function stored on the activity.
 */
package it.dortalin.nasosantemp

import android.provider.Settings
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import kotlin.math.roundToInt

/* Costruisce in codice la schermata impostazioni: intestazione fissa, gruppi a fisarmonica
   e pulsanti nella ScrollView, piè di pagina fisso in fondo. */
object CostruttoreInterfacciaImpostazioni {

    fun costruiscifnz(activity: SchermataImpostazioni) {
        // dp multiplies by the screen density and truncates: at density 2.75, dp(16) is 44 and
        // dp(8) is 22.
        val densita = activity.resources.displayMetrics.density
        val dp: (Int) -> Int = { (it * densita).toInt() }
        // One list shared by every creagruppoaccordionfnz call made for this screen.
        val corpigruppi = mutableListOf<LinearLayout>()
        val contenuto = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Appends a group's header and then its body to the scroll column, so groups appear in the
        // order this helper is called.
        fun aggiungigruppofnz(titolo: Int, corpo: LinearLayout) {
            val (intestazione, corpogruppo) = creagruppoaccordionfnz(activity, dp, activity.getString(titolo), corpo, corpigruppi)
            contenuto.addView(intestazione); contenuto.addView(corpogruppo)
        }

        // --- Testo e colori: la dimensione va da 10 a 40 (progress + 10), l'opacità in percento
        val seekdimensione = SeekBar(activity).apply { max = 30; progress = (OverlayView.dimensionetesto - 10f).roundToInt() }
        // Stored alpha 0..255 becomes a percent: alpha 128 gives 50.2, rounded to 50. The size bar
        // works the same way, so a size of 14f becomes progress 4.
        val seekopacita = SeekBar(activity).apply { max = 100; progress = (OverlayView.alphasfondooverlay * 100f / 255f).roundToInt() }
        // Sfondo chiaro sotto l'anteprima, così si vede l'opacità dello sfondo nero dell'overlay
        val anteprima = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8)); setBackgroundColor(Colori.testoprincipale)
        }
        // Reads both bars at call time, so each call uses the current size (progress plus 10) and
        // the opacity percent.
        val aggiornaanteprimafnz = { disegnaanteprimafnz(activity, anteprima, seekdimensione.progress + 10f, seekopacita.progress) }
        val ascoltatore = object : SeekBar.OnSeekBarChangeListener {
            // Runs for programmatic changes too, since dautente is ignored. The initial progress
            // values were set before the listener was attached, so they draw nothing.
            override fun onProgressChanged(barra: SeekBar?, valore: Int, dautente: Boolean) = aggiornaanteprimafnz()
            override fun onStartTrackingTouch(barra: SeekBar?) {}
            override fun onStopTrackingTouch(barra: SeekBar?) {}
        }
        seekdimensione.setOnSeekBarChangeListener(ascoltatore)
        seekopacita.setOnSeekBarChangeListener(ascoltatore)
        aggiungigruppofnz(R.string.imp_gruppo_testo_colori, LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(etichettacampofnz(activity, dp, activity.getString(R.string.imp_dimensione_testo)))
            addView(seekdimensione)
            addView(etichettacampofnz(activity, dp, activity.getString(R.string.imp_opacita_sfondo)))
            addView(seekopacita)
            // Each Triple pairs a label, a palette and a property reference on the activity. The
            // reference's get and set let the row read and store the chosen colour, and the
            // preview callback is handed over with them.
            listOf(Triple(R.string.imp_colore_verde, Colori.palettaverde, activity::coloreverdescelto),
                   Triple(R.string.imp_colore_giallo, Colori.palettagiallo, activity::coloregialloscelto),
                   Triple(R.string.imp_colore_rosso, Colori.palettarosso, activity::colorerossoscelto),
                   Triple(R.string.imp_colore_bordo, Colori.palettabordo, activity::colorebordoscelto)).forEach { (titolo, palette, scelto) ->
                addView(rigacolorefnz(activity, dp, activity.getString(titolo), palette, scelto::get, scelto::set, aggiornaanteprimafnz))
            }
            // The preview goes last in the group, under the colour rows that change it.
            addView(etichettagruppofnz(activity, dp, activity.getString(R.string.imp_anteprima)))
            addView(anteprima)
        })
        // Draws the preview once here, because the initial progress values did not trigger the
        // listener.
        aggiornaanteprimafnz()

        // --- Soglie
        val campogiallobatteria = campovalorefnz(activity, OverlayView.sogliagiallobatteria)
        // Each field starts from the current OverlayView threshold. The same instances are passed
        // to creapulsantifnz below, which is how the buttons see what was typed.
        val camporossobatteria = campovalorefnz(activity, OverlayView.sogliarossabatteria)
        val campogiallocpu = campovalorefnz(activity, OverlayView.sogliagiallocpu)
        val camporossocpu = campovalorefnz(activity, OverlayView.sogliarossacpu)
        aggiungigruppofnz(R.string.imp_gruppo_soglie, LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Labels and fields alternate in this order: battery yellow, battery red, CPU yellow,
            // CPU red. The EditText order in the view tree follows it.
            listOf(R.string.imp_soglia_giallo_batteria to campogiallobatteria, R.string.imp_soglia_rosso_batteria to camporossobatteria,
                   R.string.imp_soglia_giallo_cpu to campogiallocpu, R.string.imp_soglia_rosso_cpu to camporossocpu).forEach { (titolo, campo) ->
                addView(etichettacampofnz(activity, dp, activity.getString(titolo))); addView(campo)
            }
        })

        // --- Permessi: righe ricostruite a ogni onResume
        val corpopermessi = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The body is added empty and filled by the call just after.
        aggiungigruppofnz(R.string.imp_gruppo_permessi, corpopermessi)
        val aggiornapermessifnz = { riempipermessifnz(activity, dp, corpopermessi) }
        aggiornapermessifnz()
        // Storing the lambda lets the activity refill these rows later without rebuilding the
        // screen.
        activity.aggiornapermessifnz = aggiornapermessifnz

        // The buttons receive the controls themselves, not their values, so they read whatever is
        // set at the moment they are pressed.
        contenuto.addView(creapulsantifnz(activity, dp, seekdimensione, seekopacita,
            campogiallobatteria, camporossobatteria, campogiallocpu, camporossocpu))

        val scroll = ScrollView(activity).apply { addView(contenuto) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Colori.sfondoprincipale)
            setPadding(dp(16), dp(16), dp(16), dp(8))
            addView(creaheaderfnz(activity, dp))
            // Height 0 with weight 1 gives the ScrollView all the space left between header and
            // footer, which keeps both of them on screen while the content scrolls.
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(creafooterfnz(activity, dp, scroll))
        })
    }

    // Tre righe d'esempio (verde, gialla, rossa) con i colori, la dimensione e l'opacità scelti
    private fun disegnaanteprimafnz(activity: SchermataImpostazioni, anteprima: LinearLayout, dimensione: Float, opacitapercento: Int) {
        // Cleared first so each redraw replaces the three rows instead of appending to them.
        anteprima.removeAllViews()
        // Percent back to alpha: 50 gives 127.5, truncated to 127, and 100 gives 255. coerceIn
        // clamps any value outside 0..100.
        val alfa = (opacitapercento * 255f / 100f).toInt().coerceIn(0, 255)
        // The sample rows sit 5 below the yellow thresholds, at yellow, and at red. With a yellow
        // battery threshold of 40, the first row shows 35.
        listOf(OverlayView.sogliagiallobatteria - 5f to OverlayView.sogliagiallocpu - 5f,
               OverlayView.sogliagiallobatteria to OverlayView.sogliagiallocpu,
               OverlayView.sogliarossabatteria to OverlayView.sogliarossacpu).forEach { (batteria, cpu) ->
            val (vistabordo, vistariempimento) = OverlayView.creavistefnz(activity, dimensione, activity.colorebordoscelto, OverlayView.spessorebordotestomm)
            OverlayView.applicatestofnz(vistabordo, vistariempimento, OverlayView.costruiscitestofnz(batteria, cpu, true, true, '^', '-',
                coloreverdeparam = activity.coloreverdescelto, coloregialloparam = activity.coloregialloscelto, colorerossoparam = activity.colorerossoscelto))
            anteprima.addView(FrameLayout(activity).apply {
                // Alpha in the top byte with zero RGB is black at that opacity: 127 shl 24 is
                // 0x7F000000.
                setBackgroundColor(alfa shl 24)
                addView(vistabordo); addView(vistariempimento)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    // Stato letto da GestionePermessi: 0 concesso, 1 avvio automatico da confermare, 2 mancante
    private fun riempipermessifnz(activity: SchermataImpostazioni, dp: (Int) -> Int, corpo: LinearLayout) {
        // Cleared so each refill replaces the four rows.
        corpo.removeAllViews()
        // Each row opens the system screen for its action, addressed to this app's package by
        // schermatasistemafnz.
        fun aprifnz(azione: String) = activity.startActivity(GestionePermessi.schermatasistemafnz(activity, azione))
        // Checkable permissions map only to 0 or 2. State 1 is used only by the autostart row
        // below.
        fun statofnz(concesso: Boolean) = if (concesso) 0 else 2
        corpo.addView(rigapermessofnz(activity, dp, statofnz(GestionePermessi.overlayconcessofnz(activity)),
            activity.getString(R.string.imp_perm_overlay), activity.getString(R.string.imp_perm_overlay_nota)) {
            aprifnz(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        })
        corpo.addView(rigapermessofnz(activity, dp, statofnz(GestionePermessi.notificheconcessefnz(activity)),
            activity.getString(R.string.imp_perm_notifiche), activity.getString(R.string.imp_perm_notifiche_nota)) {
            aprifnz(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        })
        corpo.addView(rigapermessofnz(activity, dp, statofnz(GestionePermessi.batteriaesclusafnz(activity)),
            activity.getString(R.string.imp_perm_batteria), activity.getString(R.string.imp_perm_batteria_nota)) {
            aprifnz(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        })
        // Autostart state comes from the saved confirmation. Unconfirmed gives state 1, and the
        // note text switches with it.
        val confermato = GestionePermessi.avvioconfermatofnz(activity)
        corpo.addView(rigapermessofnz(activity, dp, if (confermato) 0 else 1, activity.getString(R.string.imp_perm_avvio),
            activity.getString(if (confermato) R.string.imp_perm_avvio_nota_confermato else R.string.imp_perm_avvio_nota_da_confermare),
            activity.getString(R.string.imp_perm_avvio_nota_fissa)) {
            // Al ritorno onResume chiede la conferma
            activity.attesaconfermaavvioautomatico = true
            // The flag is set before leaving, so it is already true when the activity resumes.
            aprifnz(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        })
    }
}
