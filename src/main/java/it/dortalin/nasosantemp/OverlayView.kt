/*
 * Shows a floating window at the top centre of the screen with battery and CPU temperatures, each
 * coloured green, yellow or red against thresholds and followed by an enlarged trend character.
 * aggiornafnz decides which readings to show, costruiscitestofnz turns them into a coloured
 * SpannableStringBuilder, and mostraoaggiornafnz creates the window on first use and then pushes
 * the text into two stacked TextViews: an outline stroked in the border colour under a filled,
 * span-coloured copy. The three nullable view fields are the shared state; they are set together
 * only after the window manager accepts the container and cleared together by rimuovifnz.
 */
package it.dortalin.nasosantemp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ReplacementSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.roundToInt

// ==== VISTA OVERLAY FLOTTANTE ====
object OverlayView {

    // Soglie colore
    var sogliagiallobatteria: Float = ImpostazioniUtente.DEFAULT_SOGLIAGIALLOBATTERIA
    var sogliarossabatteria: Float = ImpostazioniUtente.DEFAULT_SOGLIAROSSOBATTERIA
    var sogliagiallocpu: Float = ImpostazioniUtente.DEFAULT_SOGLIAGIALLOCPU
    var sogliarossacpu: Float = ImpostazioniUtente.DEFAULT_SOGLIAROSSOCPU

    // Impostazioni testo
    var spessorebordotestomm: Float = 1.5f  // mm
    /**
     * Scales both the width and the text size of the trend character in AndamentoDimensioneSpan;
     * it is read when the spans are built, so a change affects only text built afterwards.
     */
    var moltiplicatoredimensioneandamento: Float = 2f
    var dimensionetesto: Float = ImpostazioniUtente.DEFAULT_DIMENSIONETESTO  // sp
    var coloregiallo: Int = ImpostazioniUtente.DEFAULT_COLOREGIALLO
    var colorerosso: Int = ImpostazioniUtente.DEFAULT_COLOREROSSO
    var coloreverde: Int = ImpostazioniUtente.DEFAULT_COLOREVERDE
    var colorebordo: Int = ImpostazioniUtente.DEFAULT_COLOREBORDO
    /**
     * Used as the top byte of an otherwise black colour: 128 shl 24 gives 0x80000000, which is
     * half-transparent black.
     */
    var alphasfondooverlay: Int = ImpostazioniUtente.DEFAULT_ALPHASFONDO

    private const val glocoloreetichetta = 0xFFCCCCCC.toInt()

    /**
     * Non-null only while the container has been added to the window manager; the two view fields
     * below always change together with it.
     */
    private var glocontenitoreoverlay: FrameLayout? = null
    private var glovistabordo: TextView? = null
    private var glovistariempimento: TextView? = null

    /**
     * The CPU reading also needs cpudisponibile. With a yellow battery threshold of 40, a battery
     * reading of 38 and no CPU, nothing qualifies, so the window is removed instead of showing
     * only the label.
     */
    fun aggiornafnz(contesto: Context, tempbatteria: Float?, tempcpu: Float?, cpudisponibile: Boolean, modalitatest: Boolean = false, trendbatteria: Char = '-', trendcpu: Char = '-') {
        // Mostra solo le temperature oltre la soglia gialla; in modalità test le mostra sempre
        val mostrabatteria = tempbatteria != null && (modalitatest || tempbatteria >= sogliagiallobatteria)
        val mostracpu = cpudisponibile && tempcpu != null && (modalitatest || tempcpu >= sogliagiallocpu)
        if (!mostrabatteria && !mostracpu) { rimuovifnz(contesto); return }
        mostraoaggiornafnz(contesto, costruiscitestofnz(tempbatteria, tempcpu, mostrabatteria, mostracpu, trendbatteria, trendcpu))
    }

    // Applica spessore bordo, colore, font e sfondo su overlay già visibile
    fun applicaimpostazionilivefnz(contesto: Context) {
        val densita = contesto.resources.displayMetrics.density
        // 6.2992125 is 160/25.4, the number of dp in one millimetre; multiplying by density
        // converts it to pixels, so 1.5 mm at density 2 gives about 18.9 px.
        val spessore = spessorebordotestomm * 6.2992125f * densita  // mm → px
        // Only the colour, size and stroke width change here; the STROKE style and the monospace
        // typeface set in creavistefnz are kept. The fill view takes its colours from spans, so
        // only its size is updated.
        glovistabordo?.let { v -> v.setTextColor(colorebordo); v.textSize = dimensionetesto; v.paint.strokeWidth = spessore }
        glovistariempimento?.let { v -> v.textSize = dimensionetesto }
        glocontenitoreoverlay?.setBackgroundColor(alphasfondooverlay shl 24)
    }

    /**
     * False both when the window was never created and when the container exists but is not
     * attached.
     */
    fun presentefnz(): Boolean = glocontenitoreoverlay?.isAttachedToWindow == true

    fun rimuovifnz(contesto: Context) {
        val contenitore = glocontenitoreoverlay ?: return
        // A failure in removeView is swallowed so that the fields are still cleared and the next
        // update builds a new window.
        try {
            val gestore = contesto.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            gestore.removeView(contenitore)
        } catch (_: Exception) {}
        glocontenitoreoverlay = null; glovistabordo = null; glovistariempimento = null
    }

    // Trasforma valori grezzi in riga unica, colorando ogni temperatura in base alle soglie.
    fun costruiscitestofnz(tempbatteria: Float?, tempcpu: Float?, mostrabatteria: Boolean, mostracpu: Boolean, trendbatteria: Char, trendcpu: Char, sogliagiallobatt: Float = sogliagiallobatteria, sogliarossabatt: Float = sogliarossabatteria, sogliagiallocpuparam: Float = sogliagiallocpu, sogliarossacpuparam: Float = sogliarossacpu, coloreverdeparam: Int = coloreverde, coloregialloparam: Int = coloregiallo, colorerossoparam: Int = colorerosso): SpannableStringBuilder {
        val costruttore = SpannableStringBuilder()
        aggiungisegmentofnz(costruttore, "Temp.", glocoloreetichetta)
        if (mostrabatteria && tempbatteria != null) {
            val colorebatteria = when { tempbatteria >= sogliarossabatt -> colorerossoparam; tempbatteria >= sogliagiallobatt -> coloregialloparam; else -> coloreverdeparam }
            aggiungisegmentofnz(costruttore, "  Batt. ${tempbatteria.toInt()}°C ", colorebatteria)
            aggiungiandamentofnz(costruttore, trendbatteria, colorebatteria)
        }
        if (mostracpu && tempcpu != null) {
            val colorecpu = when { tempcpu >= sogliarossacpuparam -> colorerossoparam; tempcpu >= sogliagiallocpuparam -> coloregialloparam; else -> coloreverdeparam }
            aggiungisegmentofnz(costruttore, "  CPU ${tempcpu.toInt()}°C ", colorecpu)
            aggiungiandamentofnz(costruttore, trendcpu, colorecpu)
        }
        return costruttore
    }

    private fun aggiungisegmentofnz(costruttore: SpannableStringBuilder, testo: String, colore: Int) {
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour span from growing when later segments are
        // appended right after it.
        val inizio = costruttore.length; costruttore.append(testo)
        costruttore.setSpan(ForegroundColorSpan(colore), inizio, costruttore.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun aggiungiandamentofnz(costruttore: SpannableStringBuilder, carattere: Char, colore: Int) {
        val inizio = costruttore.length; costruttore.append(carattere)
        costruttore.setSpan(ForegroundColorSpan(colore), inizio, costruttore.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A second span on the same single character enlarges it, using the multiplier's value at
        // build time.
        costruttore.setSpan(AndamentoDimensioneSpan(moltiplicatoredimensioneandamento), inizio, costruttore.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Crea due TextView sovrapposti: 1 bordo pieno + 1 testo colorato
    fun creavistefnz(contesto: Context, dimensionetestoparam: Float, colorebordoparam: Int, spessorebordotestommparam: Float): Pair<TextView, TextView> {
        val densita = contesto.resources.displayMetrics.density
        val spessore = spessorebordotestommparam * 6.2992125f * densita   // mm → px
        // Both views use the same monospace, single-line settings so their glyphs lay out
        // identically and overlap; the STROKE paint draws only glyph outlines, which form the
        // border around the filled text.
        val vistabordo = TextView(contesto).apply {
            setTextColor(colorebordoparam); textSize = dimensionetestoparam; typeface = Typeface.MONOSPACE
            paint.style = Paint.Style.STROKE; paint.strokeWidth = spessore; setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            isSingleLine = true
        }
        val vistariempimento = TextView(contesto).apply { textSize = dimensionetestoparam; typeface = Typeface.MONOSPACE; isSingleLine = true }
        return Pair(vistabordo, vistariempimento)
    }

    // Aggiorna testo su entrambe le viste con span AndamentoDimensioneSpan riapplicato
    fun applicatestofnz(vistabordo: TextView, vistariempimento: TextView, testo: SpannableStringBuilder, moltiplicatoreandamentoparam: Float = moltiplicatoredimensioneandamento) {
        // The border view gets plain text with no colour spans, so the stroke uses the view's own
        // border colour. Only the trend spans are copied, so the border arrow keeps the same width
        // and position as the filled one.
        val copia = SpannableStringBuilder(testo.toString())
        testo.getSpans(0, testo.length, AndamentoDimensioneSpan::class.java).forEach {
            copia.setSpan(AndamentoDimensioneSpan(moltiplicatoreandamentoparam), testo.getSpanStart(it), testo.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        vistabordo.text = copia; vistariempimento.text = testo
    }

    private fun mostraoaggiornafnz(contesto: Context, testo: SpannableStringBuilder) {
        // The window is built only once; later calls skip to updating the text of the existing
        // views.
        if (glocontenitoreoverlay == null) {
            val (vistabordo, vistariempimento) = creavistefnz(contesto, dimensionetesto, colorebordo, spessorebordotestomm)
            // Sfondo semitrasparente
            val contenitore = FrameLayout(contesto).apply {
                setBackgroundColor(alphasfondooverlay shl 24)
                // The border view is added first so that the filled view is drawn on top of it.
                addView(vistabordo, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(vistariempimento, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val gestore = contesto.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Finestra overlay in alto al centro, non focalizzabile
            val flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            val parametri = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flag, PixelFormat.TRANSLUCENT).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            try {
                gestore.addView(contenitore, parametri)
                // The fields are assigned only after addView succeeds, so presentefnz and
                // rimuovifnz never see a container that was not added.
                glocontenitoreoverlay = contenitore; glovistabordo = vistabordo; glovistariempimento = vistariempimento
            } catch (e: Exception) {
                glocontenitoreoverlay = null; glovistabordo = null; glovistariempimento = null
                // After logging, the next call to aggiornafnz will try again to create the window.
                GestoreLog.scrivilogfnz(contesto, "OverlayView", "mostraoverlay", "errore", e.message ?: "")
                return
            }
        }
        val vistabordo = glovistabordo ?: return
        val vistariempimento = glovistariempimento ?: return
        applicatestofnz(vistabordo, vistariempimento, testo)
    }

    // ReplacementSpan: la freccia ingrandita mantiene l'altezza della riga ed è centrata verticalmente.
    private class AndamentoDimensioneSpan(private val moltiplicatore: Float) : ReplacementSpan() {
        /**
         * Copying the unscaled paint's metrics keeps the line height unchanged, while the reported
         * width is scaled: a 10 px glyph with multiplier 2 takes 20 px.
         */
        override fun getSize(paint: Paint, testo: CharSequence, inizio: Int, fine: Int, metrichecarattere: Paint.FontMetricsInt?): Int {
            if (metrichecarattere != null) {
                val metriche = paint.fontMetricsInt
                metrichecarattere.ascent = metriche.ascent; metrichecarattere.descent = metriche.descent; metrichecarattere.top = metriche.top; metrichecarattere.bottom = metriche.bottom
            }
            return (paint.measureText(testo, inizio, fine) * moltiplicatore).roundToInt()
        }

        override fun draw(tela: Canvas, testo: CharSequence, inizio: Int, fine: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val metriche = paint.fontMetrics
            // Ascent is negative, so this point lies between the glyph's top and bottom. With
            // ascent -30 and descent 8 the centre is y-11; at double size (-60, 16) the arrow's
            // baseline becomes centre+22 = y+11, so both share the same middle.
            val centroRiga = y + ((metriche.ascent + metriche.descent) / 2f)
            val dimensioneOriginale = paint.textSize
            paint.textSize = dimensioneOriginale * moltiplicatore
            val metricheFreccia = paint.fontMetrics
            val baselineFreccia = centroRiga - ((metricheFreccia.ascent + metricheFreccia.descent) / 2f)
            tela.drawText(testo, inizio, fine, x, baselineFreccia, paint)
            // The paint is shared with the rest of the line, so its original size must be restored
            // after drawing.
            paint.textSize = dimensioneOriginale
        }
    }
}
