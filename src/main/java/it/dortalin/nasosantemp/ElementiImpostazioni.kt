package it.dortalin.nasosantemp

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

// Sito del progetto, aperto toccando il logo nell'intestazione.
private const val glbindirizzosito             = "https://sitoprogetto.example"

// Durata della pressione lunga sul piè di pagina prima di passare il gesto a GestoreLog.
private const val glbmsattesapressione           = 5000L


/* --- Intestazione fissa: logo + nome app (in cima).
   Cliccando il logo si apre il sito del progetto. --- */
fun creaheaderfnz(activity: SchermataImpostazioni, dp: (Int) -> Int): LinearLayout {
   return LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(0, 0, 0, dp(12))
      addView(ImageView(activity).apply {
         setImageResource(R.drawable.logo_dortalin)
         layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) }
         setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(glbindirizzosito)))
         }
      })
      addView(TextView(activity).apply { text = activity.getString(R.string.nome_app); textSize = 18f })
   }
}

/* --- Etichetta di un gruppo di impostazioni --- */
fun etichettagruppofnz(activity: SchermataImpostazioni, dp: (Int) -> Int, testo: String): TextView {
   return TextView(activity).apply {
      text = testo; textSize = 15f; setPadding(0, dp(8), 0, dp(4))
   }
}

/* --- Etichetta di un campo numerico --- */
fun etichettacampofnz(activity: SchermataImpostazioni, dp: (Int) -> Int, testo: String): TextView {
   return TextView(activity).apply {
      text = testo; textSize = 15f; setPadding(0, dp(12), 0, dp(4))
   }
}

/* --- Campo numerico per la soglia percentuale di un colore --- */
fun campovalorefnz(activity: SchermataImpostazioni, valoreiniziale: Float): EditText {
   return EditText(activity).apply {
      // A decimal point is allowed, but without the signed flag no minus sign can be typed.
      inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
      // The initial value is truncated, so 12.7 shows as 12; decimals are still accepted when
      // typing.
      setText(valoreiniziale.toInt().toString())
   }
}

/* --- Riga di palette colori: campioni cliccabili; quello corrente ha il bordo più spesso. --- */
fun rigacolorefnz(activity: SchermataImpostazioni, dp: (Int) -> Int, titolo: String,
                  palette: IntArray, correnteFn: () -> Int, sceltaFn: (Int) -> Unit,
                  aggiornaanteprimafnz: () -> Unit): LinearLayout {
   // Filled inside the loop, so click handlers read the complete list only once every swatch
   // exists.
   val campioni = mutableListOf<View>()
   val riga = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, dp(8)) }
   // One swatch per palette entry in palette order, so campioni[i] always matches palette[i].
   palette.forEach { colore ->
      val campione = View(activity).apply {
         layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(10) }
         background = GradientDrawable().apply {
            setColor(colore)
            // The thicker stroke marks the swatch equal to the current choice; with no match every
            // swatch gets the thin border.
            setStroke(dp(if (colore == correnteFn()) 3 else 1), Colori.separatore)
         }
         setOnClickListener {
            sceltaFn(colore)
            // Borders are redrawn for the whole row because the previously selected swatch must
            // lose its thick stroke; sceltaFn runs first so correnteFn already returns the new
            // colour.
            aggiornabordifnz(campioni, palette, correnteFn, dp)
            aggiornaanteprimafnz()
         }
      }
      // Swatch i goes into the list at index i; aggiornabordifnz depends on that.
      campioni.add(campione); riga.addView(campione)
   }
   return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(etichettacampofnz(activity, dp, titolo))
      addView(riga)
   }
}

private fun aggiornabordifnz(campioni: List<View>, palette: IntArray, correnteFn: () -> Int, dp: (Int) -> Int) {
   // Index-based, so campioni and palette must have the same length and order. correnteFn is
   // called once per swatch.
   campioni.forEachIndexed { i, v ->
      (v.background as GradientDrawable).setStroke(dp(if (palette[i] == correnteFn()) 3 else 1), Colori.separatore)
   }
}

/* --- Riga di stato di un permesso: pallino colorato secondo lo stato (0 verde, 1 arancio,
   altrimenti rosso), etichetta, nota e una nota fissa opzionale.
   Se azionefnz non è null la riga diventa cliccabile. --- */
fun rigapermessofnz(activity: SchermataImpostazioni, dp: (Int) -> Int, stato: Int,
                    etichetta: String, nota: String, notafissa: String? = null,
                    azionefnz: (() -> Unit)?): LinearLayout {
   // Any state other than 0 or 1, including negative values, shows red.
   val coloredot = when (stato) { 0 -> Colori.statook; 1 -> Colori.attenzione; else -> Colori.statoerrore }
   // Dot, then a text column that takes the remaining width.
   val riga = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, dp(8))
      addView(View(activity).apply {
         layoutParams = LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(10); topMargin = dp(3) }
         background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(coloredot) }
      })
      addView(LinearLayout(activity).apply {
         orientation = LinearLayout.VERTICAL
         // Width 0 with weight 1 lets the text column fill whatever the dot leaves.
         layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
         addView(TextView(activity).apply { text = etichetta; textSize = 14f; setTextColor(Colori.testoprincipale) })
         addView(TextView(activity).apply { text = nota; textSize = 11f; setTextColor(Colori.nota) })
         // The fixed note gets a third line only when one is passed.
         if (notafissa != null) addView(TextView(activity).apply { text = notafissa; textSize = 11f; setTextColor(Colori.nota) })
      })
   }
   // Without an action the row stays non-clickable.
   if (azionefnz != null) riga.setOnClickListener { azionefnz() }
   return riga
}

/* --- Accordion con piegamento mutuamente esclusivo: apre una sola sezione alla volta.
   Richiede la lista dei `LinearLayout` corpo di TUTTE le sezioni, perché alla
   apertura di una va chiusa qualsiasi altra già aperta. --- */
fun creagruppoaccordionfnz(activity: SchermataImpostazioni, dp: (Int) -> Int, titolo: String,
                       corpo: LinearLayout, corpigruppi: MutableList<LinearLayout>): Pair<TextView, LinearLayout> {
   // Every section starts folded and registers its body so other headers can close it.
   corpo.visibility = View.GONE
   // The list is shared by every section on the screen. A body not added here is never closed by
   // other headers.
   corpigruppi.add(corpo)
   val intestazione = TextView(activity).apply {
      // The "> " prefix is fixed text and does not change when the section opens.
      text = "> $titolo"; textSize = 16f; setPadding(0, dp(14), 0, dp(10))
      setOnClickListener {
         // Read before hiding every body, otherwise the clicked section would always look closed
         // and could never be folded again.
         val apro = corpo.visibility != View.VISIBLE
         // Closing all bodies, this one included, keeps at most one section open; a second tap on
         // an open header leaves all closed.
         corpigruppi.forEach { it.visibility = View.GONE }
         corpo.visibility = if (apro) View.VISIBLE else View.GONE
      }
   }
   return Pair(intestazione, corpo)
}

/* --- Pulsanti Ripristina (a sinistra) e Salva (a destra) --- */
fun creapulsantifnz(activity: SchermataImpostazioni, dp: (Int) -> Int,
                    seekdimensione: SeekBar, seekopacita: SeekBar,
                    campogiallobatteria: EditText, camporossobatteria: EditText,
                    campogiallocpu: EditText, camporossocpu: EditText): LinearLayout {
   return LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
      setPadding(0, dp(20), 0, 0)
      addView(TextView(activity).apply {
         text = activity.getString(R.string.imp_ripristina); setPadding(dp(16), dp(10), dp(16), dp(10))
         setTextColor(Colori.testoprincipale)
         background = GradientDrawable().apply { setColor(Colori.bottoneneutro); cornerRadius = dp(6).toFloat() }
         // Reset is left entirely to the activity; nothing on this screen is refreshed here.
         setOnClickListener { activity.ripristinafnz() }
      })
      addView(TextView(activity).apply {
         text = activity.getString(R.string.imp_salva); setPadding(dp(16), dp(10), dp(16), dp(10))
         setTextColor(Colori.testoprincipale)
         background = GradientDrawable().apply { setColor(Colori.bottoneprimario); cornerRadius = dp(6).toFloat() }
         // The start margin spaces Save from Reset.
         layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(16) }
         // The seek bar progress is offset by 10, so progress 0 is saved as size 10 and progress
         // 30 as 40.
         setOnClickListener { activity.salvaimpostazionifnz(seekdimensione.progress + 10f, seekopacita.progress,
                                                        campogiallobatteria, camporossobatteria, campogiallocpu, camporossocpu) }
      })
   }
}

/* --- Pie' di pagina: striscia "altre impostazioni" (visibile solo se c'è ancora da scorrere)
   e riquadro con il credito e la versione. Una pressione lunga sul riquadro passa il gesto
   a GestoreLog; uno spostamento oltre il touchslop la annulla. --- */
fun creafooterfnz(activity: SchermataImpostazioni, dp: (Int) -> Int, scroll: ScrollView): LinearLayout {
   // The version is read once, when the footer is built.
   val versione = leggiversionefnz(activity)
   return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // Striscia di suggerimento: angoli arrotondati solo in alto, poggia sul riquadro sottostante.
      val indicatore = TextView(activity).apply {
         text = activity.getString(R.string.imp_indicatore_altre); textSize = 11f; setTextColor(Colori.nota)
         gravity = Gravity.CENTER; setPadding(dp(12), dp(4), dp(12), dp(4))
         background = GradientDrawable().apply {
            setColor(Colori.pannello)
            // Radii come in x/y pairs for top-left, top-right, bottom-right, bottom-left; only the
            // top two corners are rounded.
            cornerRadii = floatArrayOf(dp(8).toFloat(), dp(8).toFloat(), dp(8).toFloat(), dp(8).toFloat(),
                                       0f, 0f, 0f, 0f)
         }
      }
      val tasto = LinearLayout(activity).apply {
         orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
         setPadding(dp(12), dp(10), dp(12), dp(10))
      }
      // The first border reflects the log state at build time.
      aggiornabordofooterfnz(tasto, dp)
      // Indicatore sincronizzato con lo scroll: visibile solo se c'è ancora qualcosa da scorrere.
      scroll.setOnScrollChangeListener { _, _, _, _, _ -> aggiornaindicatorefnz(indicatore, scroll) }
      // Posted so the check runs after layout, when canScrollVertically reflects the real content
      // height; before that the strip could be shown or hidden wrongly.
      scroll.post { aggiornaindicatorefnz(indicatore, scroll) }
      addView(indicatore)
      addView(tasto)
      // The version is formatted into the credit string resource.
      tasto.addView(TextView(activity).apply {
         text = activity.getString(R.string.imp_credito, versione); textSize = 11f; setTextColor(Colori.nota); gravity = Gravity.CENTER; setPadding(0, dp(2), 0, 0)
      })
      // ACTION_DOWN arma il runnable della pressione lunga; MOVE oltre il touchslop, UP o CANCEL lo annullano.
      val gestorepressione = Handler(Looper.getMainLooper())
      // The border is refreshed after the long press because GestoreLog may have changed its
      // active state.
      val sbloccafnz = Runnable { GestoreLog.gestiscipressionelungafnz(activity); aggiornabordofooterfnz(tasto, dp) }
      // The slop is in pixels, already scaled for the device density.
      val touchslop = ViewConfiguration.get(activity).scaledTouchSlop
      // Coordinates of the last DOWN; MOVE measures distance from here.
      var xdn = 0f; var ydn = 0f
      // Every action returns true, so this listener consumes the whole gesture.
      tasto.setOnTouchListener { v, e ->
         when (e.action) {
            // A new DOWN records a new start point and schedules the long press again.
            MotionEvent.ACTION_DOWN -> {
               xdn = e.x; ydn = e.y
               // The runnable fires only if the finger stays down for the full 5000 ms without
               // being cancelled.
               gestorepressione.postDelayed(sbloccafnz, glbmsattesapressione)
               // Returning true on DOWN is needed to keep receiving MOVE, UP and CANCEL for this
               // gesture.
               true
            }
            // Once removed, the press is not re-armed even if the finger moves back inside the
            // slop.
            MotionEvent.ACTION_MOVE -> {
               // Il dito si è spostato oltre il touchslop: non è una pressione lunga.
               if (Math.abs(e.x - xdn) > touchslop || Math.abs(e.y - ydn) > touchslop) {
                  // Removing a runnable that has already run or was never posted does nothing.
                  gestorepressione.removeCallbacks(sbloccafnz)
               }
               true
            }
            // Lifting before the delay removes the pending runnable; performClick keeps
            // accessibility click handling working since the listener consumes every event.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { gestorepressione.removeCallbacks(sbloccafnz); v.performClick(); true }
            else -> true
         }
      }
   }
}

// Bordo del riquadro: grigio normale, arancio quando i log sono attivi.
private fun aggiornabordofooterfnz(tasto: LinearLayout, dp: (Int) -> Int) {
   // A new drawable on each call sets fill and stroke together from the current log state.
   tasto.background = GradientDrawable().apply { setColor(Colori.areascura); setStroke(dp(1), if (GestoreLog.attivofnz()) Colori.attenzione else Colori.separatore) }
}

/**
 * Direction 1 means downward; at the bottom, or with content shorter than the view, the strip is
 * hidden.
 */
private fun aggiornaindicatorefnz(indicatore: TextView, scroll: ScrollView) {
   // Visibile solo se la ScrollView può ancora scorrere verso il basso.
   indicatore.visibility = if (scroll.canScrollVertically(1)) View.VISIBLE else View.GONE
}
