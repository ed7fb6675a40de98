/*
 * Robolectric tests for the settings screen SchermataImpostazioni and for the log export dialog
 * that GestoreLog.gestiscipressionelungafnz opens on it. The settings tests type values into the
 * EditText fields by position, press buttons found by their label, and then read OverlayView's
 * static values and the latest toast. The log tests first build a log holding one entry and open
 * the dialog through esportazionefnz, press its buttons by label through premilogfnz, and then
 * check started intents, files and GestoreLog.attivofnz().
 */
package it.dortalin.nasosantemp

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/* Regole della schermata impostazioni e dell'esportazione del log. */
@RunWith(RobolectricTestRunner::class)
class RegoleSchermataTest : BaseProva() {

    /**
     * setup() takes the activity to resumed and visible, so its decorView already holds the
     * laid-out views that the helpers search by type or text.
     */
    private fun schermatafnz() = Robolectric.buildActivity(SchermataImpostazioni::class.java).setup().get()

    private fun salvafnz(vararg valori: String): SchermataImpostazioni {
        val attivita = schermatafnz()
        // Fields are matched by their traversal order, and zip stops at the shorter list: four
        // values fill only the first four EditText fields. Reordering the layout therefore changes
        // which threshold each value lands in.
        vistefnz(attivita.window.decorView).filterIsInstance<EditText>().zip(valori).forEach { (campo, valore) -> campo.setText(valore) }
        testofnz(attivita.window.decorView, app.getString(R.string.imp_salva)).performClick()
        return attivita
    }

    @Test
    fun impostazioni_virgolavuotoecorrezione() {
        // "42,5" with a decimal comma must be read as 42.5. The empty second field (battery red)
        // ends up at 45.
        salvafnz("42,5", "", "70", "75")
        assertEquals(listOf(42.5f, 45f, 70f, 75f), listOf(OverlayView.sogliagiallobatteria, OverlayView.sogliarossabatteria,
            OverlayView.sogliagiallocpu, OverlayView.sogliarossacpu))
        assertEquals(app.getString(R.string.imp_salvato), ShadowToast.getTextOfLatestToast())
        // Equal CPU thresholds, 70 and 70, are saved with red raised to 71, one above yellow. The
        // toast becomes imp_soglia_corretta instead of imp_salvato.
        salvafnz("40", "45", "70", "70")
        assertEquals(71f, OverlayView.sogliarossacpu)
        assertEquals(app.getString(R.string.imp_soglia_corretta), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun impostazioni_ripristinoelogo() {
        // Stores non-default values first so the reset has something to undo. The arguments run as
        // text size, four colours, alpha, then battery yellow/red and CPU yellow/red thresholds.
        ImpostazioniUtente.salvafnz(app, 30f, 1, 2, 3, 4, 10, 50f, 55f, 65f, 85f)
        val attivita = schermatafnz()
        testofnz(attivita.window.decorView, app.getString(R.string.imp_ripristina)).performClick()
        assertEquals(app.getString(R.string.imp_ripristinato), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(14f, 40f, 80f), listOf(OverlayView.dimensionetesto, OverlayView.sogliagiallobatteria, OverlayView.sogliarossacpu))
        assertEquals(ImpostazioniUtente.DEFAULT_COLOREGIALLO, attivita.coloregialloscelto)
        assertEquals("40", vistefnz(attivita.window.decorView).filterIsInstance<EditText>()[0].text.toString())
        // Resetting updates the fields and OverlayView in place and leaves the screen open.
        assertFalse(attivita.isFinishing)
        // The first ImageView in traversal order is taken as the logo, and clicking it must start
        // an activity carrying the project site URI.
        vistefnz(attivita.window.decorView).first { it is android.widget.ImageView }.performClick()
        assertEquals(Uri.parse("https://sitoprogetto.example"), shadowOf(attivita).nextStartedActivity.data)
    }

    @Test
    fun impostazioni_anteprimaviva() {
        val attivita = schermatafnz()
        val radice = attivita.window.decorView
        // The preview is the tenth child (index 9) of the container that holds the imp_anteprima
        // label, so it moves if views are inserted before it.
        fun anteprimafnz() = (testofnz(radice, app.getString(R.string.imp_anteprima)).parent as android.view.ViewGroup).getChildAt(9)
        // A SeekBar progress of 20 must give preview text of 30 sp, which is 30 times
        // scaledDensity in pixels.
        vistefnz(radice).filterIsInstance<SeekBar>()[0].progress = 20
        val righe = vistefnz(anteprimafnz()).filterIsInstance<TextView>()
        assertEquals(6, righe.size)
        assertEquals(30f * app.resources.displayMetrics.scaledDensity, righe[0].textSize)
        // The red swatches sit in child 1 of the imp_colore_rosso label's parent. Clicking swatch
        // 2 must pick Colori.palettarosso[2].
        val rigarossa = (testofnz(radice, app.getString(R.string.imp_colore_rosso)).parent as android.view.ViewGroup).getChildAt(1) as android.view.ViewGroup
        rigarossa.getChildAt(2).performClick()
        val testo = vistefnz(anteprimafnz()).filterIsInstance<TextView>()[5].text as android.text.Spanned
        // Span 1 of the sixth preview line must take the newly chosen red, so the preview follows
        // the choice without saving.
        assertEquals(Colori.palettarosso[2], testo.getSpans(0, testo.length, android.text.style.ForegroundColorSpan::class.java)[1].foregroundColor)
    }

    @Test
    fun log_primapressioneeneventiassenti() {
        val attivita = schermatafnz()
        // With the log off, the first long press only switches it on and shows no dialog.
        GestoreLog.gestiscipressionelungafnz(attivita)
        assertTrue(GestoreLog.attivofnz())
        assertNull(ShadowDialog.getLatestDialog())
        logfnz("attivazione")
        // With the log active but its file gone, the press shows log_nessun_evento instead of the
        // export dialog.
        File(app.filesDir, GestoreLog.glonomefile).delete()
        GestoreLog.gestiscipressionelungafnz(attivita)
        assertEquals(app.getString(R.string.log_nessun_evento), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun log_cartellasalvatariusataefermadopo() {
        val cartella = cartellaarchiviofnz("Documenti", true)
        val attivita = esportazionefnz()
        // log_ferma is pressed in the same dialog before saving. The log is found stopped once the
        // file has been written.
        premilogfnz(R.string.log_ferma)
        premilogfnz(R.string.log_salva_cartella)
        // No folder picker is started: the tree URI stored by cartellaarchiviofnz is reused.
        assertNull(shadowOf(attivita).nextStartedActivityForResult)
        assertTrue(File(cartella, GestoreLog.glonomefile).readText().contains("\"procedura\":\"prova\""))
        assertFalse(GestoreLog.attivofnz())
    }

    @Test
    fun log_cartellarottadimenticata() {
        // The stored tree names a folder that was never created, so createDocument in
        // ArchivioDocumentiFinto throws FileNotFoundException.
        cartellaarchiviofnz("Cancellata", false)
        val attivita = esportazionefnz()
        premilogfnz(R.string.log_salva_cartella)
        assertEquals(app.getString(R.string.log_cartella_non_valida), ShadowToast.getTextOfLatestToast())
        // A failed export leaves the local log file in place.
        assertTrue(File(app.filesDir, GestoreLog.glonomefile).exists())
        GestoreLog.gestiscipressionelungafnz(attivita)
        premilogfnz(R.string.log_salva_cartella)
        // The second attempt opens the folder picker, so the broken URI was not kept.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(attivita).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun log_annullaecondividi() {
        val attivita = esportazionefnz()
        // Annulla closes the dialog and starts nothing.
        premilogfnz(R.string.log_annulla)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(attivita).nextStartedActivity)
        GestoreLog.gestiscipressionelungafnz(attivita)
        premilogfnz(R.string.log_condividi)
        // Condividi starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the log.
        val invio = shadowOf(attivita).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, invio.action)
        val flusso = invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", flusso.authority)
        // l'app che riceve legge il file dopo startActivity, come fa il content resolver qui
        assertTrue(app.contentResolver.openInputStream(flusso)!!.use { it.reader().readText() }.contains("\"procedura\":\"prova\""))
        // Sharing, unlike log_ferma, leaves the log running.
        assertTrue(GestoreLog.attivofnz())
    }

    // Log attivo con una voce, e la finestra di esportazione aperta
    private fun esportazionefnz(): SchermataImpostazioni {
        attivalogfnz()
        GestoreLog.scrivilogfnz(app, "prova", "voce", "ok")
        logfnz("\"procedura\":\"prova\"")
        // The long press comes after the entry is written, because the dialog opens only when the
        // log is active and its file has events.
        return schermatafnz().also { GestoreLog.gestiscipressionelungafnz(it) }
    }

    private fun premilogfnz(testo: Int) {
        // idlefnz lets the work posted by the click run before the caller asserts.
        testofnz(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(testo)).performClick(); idlefnz()
    }

    // Cartella salvata nell'archivio documenti finto, esistente o no
    private fun cartellaarchiviofnz(nome: String, esiste: Boolean): File {
        // The provider is registered under its own authority, so DocumentsContract calls on tree
        // URIs built from it reach ArchivioDocumentiFinto.
        Robolectric.setupContentProvider(ArchivioDocumentiFinto::class.java, ArchivioDocumentiFinto.autorita)
        val albero = DocumentsContract.buildTreeDocumentUri(ArchivioDocumentiFinto.autorita, nome)
        // commit() writes synchronously, so a screen built right afterwards already reads the
        // saved folder under "log_cartella_uri".
        app.getSharedPreferences(glonomeprefscondiviso, 0).edit().putString("log_cartella_uri", albero.toString()).commit()
        return File(ArchivioDocumentiFinto.cartellafnz(app), nome).apply { if (esiste) mkdirs() }
    }
}
