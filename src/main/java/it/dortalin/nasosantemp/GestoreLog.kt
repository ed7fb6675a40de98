/*
 * Records diagnostic events as JSON lines in a file in app-private storage, only while logging is
 * enabled, and lets the user export that file. inizializzafnz loads the enabled flag from shared
 * preferences, and scrivilogfnz queues each entry on a single-thread executor. A long press turns
 * logging on the first time; after that it opens a dialog that copies the log to a saved
 * document-tree folder, launches the folder picker (whose result must be forwarded to
 * risultatocartellafnz), or shares the file through FileProvider. gloattivo, glofermadoporichiesta
 * and this object's monitor are shared between the writer thread and the UI actions.
 */
package it.dortalin.nasosantemp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object GestoreLog {
    // Scrive un log locale di diagnostica, una voce JSON per riga. Inattivo di default.

    const val glorichiestacartella = 501
    /**
     * Serves both as the internal file name and as the display name of each exported copy.
     */
    const val glonomefile = "log_nasosantemp.json"
    private const val PREF_ATTIVO = "log_attivo"
    private const val PREF_CARTELLA_URI = "log_cartella_uri"

    /**
     * In-memory copy of the enabled flag; it stays false until inizializzafnz runs or the first
     * long press.
     */
    private var gloattivo = false
    /**
     * Keeps the dialog's stop-after choice across the folder-picker round trip, because the
     * dialog's local is gone when the result arrives; copiasucartellafnz reads it as its default.
     */
    private var glofermadoporichiesta = false
    /**
     * A single thread means entries are appended in submission order and never two at once from
     * this queue.
     */
    private val gloesecutorescritture: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Must run before any scrivilogfnz call, or entries are dropped even when logging was left
     * enabled in preferences.
     */
    fun inizializzafnz(contesto: Context) {
        gloattivo = prefsfnz(contesto).getBoolean(PREF_ATTIVO, false)
    }

    fun attivofnz(): Boolean = gloattivo

    /**
     * The enabled check runs on the caller's thread, so calls made while disabled queue nothing;
     * the task keeps only the application context, not the caller's.
     */
    fun scrivilogfnz(contesto: Context, procedura: String, azione: String, esito: String, dettaglio: String = "") {
        if (!gloattivo) return
        val appContesto = contesto.applicationContext
        gloesecutorescritture.execute {
            try {
                val voce = JSONObject().apply {
                    put("data_ora", isoadessofnz())
                    put("procedura", procedura)
                    put("azione", azione)
                    put("esito", esito)
                    put("dettaglio", dettaglio)
                }.toString()
                // One object per line makes the file JSON Lines, not a JSON array; the lock is the
                // same one copiasucartellafnz holds, and any exception simply drops this entry.
                synchronized(this) { File(appContesto.filesDir, glonomefile).appendText(voce + "\n") }
            } catch (_: Exception) { }
        }
    }

    /**
     * The first press only enables logging and writes an "attivazione" entry; later presses show a
     * toast when no file exists (for example after a save deleted it) or open the dialog.
     */
    fun gestiscipressionelungafnz(activity: Activity) {
        if (!gloattivo) {
            gloattivo = true
            prefsfnz(activity).edit().putBoolean(PREF_ATTIVO, true).apply()
            scrivilogfnz(activity, "GestoreLog", "attivazione", "ok")
            return
        }
        val filelog = File(activity.filesDir, glonomefile)
        if (!filelog.exists()) {
            Toast.makeText(activity, R.string.log_nessun_evento, Toast.LENGTH_LONG).show()
            return
        }
        mostrafinestralogfnz(activity)
    }

    /**
     * Returns silently on another code, a cancel or null data; the persistable grant keeps the
     * folder usable across restarts, and passing false means a failed copy here neither forgets
     * the folder nor shows a toast.
     */
    fun risultatocartellafnz(activity: Activity, codicerichiesta: Int, esito: Int, dati: Intent?) {
        if (codicerichiesta != glorichiestacartella || esito != Activity.RESULT_OK) return
        val uri = dati?.data ?: return
        activity.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        prefsfnz(activity).edit().putString(PREF_CARTELLA_URI, uri.toString()).apply()
        copiasucartellafnz(activity, uri, false)
    }

    private fun mostrafinestralogfnz(activity: Activity) {
        // Toggled by the two choice buttons and captured by every click listener below.
        var fermadopo = false
        val finestra = Dialog(activity)
        finestra.requestWindowFeature(Window.FEATURE_NO_TITLE)
        finestra.setCancelable(true)
        // Truncates to whole pixels, for example 10 dp at density 2.75 gives 27.5 and becomes 27
        // px.
        fun dpiPx(dp: Int) = (dp * activity.resources.displayMetrics.density).toInt()
        val raggiopx = dpiPx(10).toFloat()

        val radice = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpiPx(24), dpiPx(20), dpiPx(24), dpiPx(20))
            background = GradientDrawable().apply { setColor(Colori.pannello); cornerRadius = raggiopx }
        }
        radice.addView(TextView(activity).apply {
            text = activity.getString(R.string.log_finestra_titolo)
            textSize = 17f
            setTextColor(Colori.testoprincipale)
            setPadding(0, 0, 0, dpiPx(8))
        })
        radice.addView(TextView(activity).apply {
            text = activity.getString(R.string.log_finestra_messaggio)
            textSize = 14f
            setTextColor(Colori.testoprincipale)
            setPadding(0, 0, 0, dpiPx(16))
        })

        val suggerimento = TextView(activity).apply {
            textSize = 12f
            setTextColor(Colori.nota)
            setPadding(0, dpiPx(8), 0, dpiPx(16))
        }

        val btnContinua = bottonepienofnz(activity, activity.getString(R.string.log_continua), Colori.statook)
        val btnFerma = bottonepienofnz(activity, activity.getString(R.string.log_ferma), Colori.sfondocampo)
        radice.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btnContinua, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnFerma, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dpiPx(8) })
        })
        radice.addView(suggerimento)

        // Colors the pair so only one looks selected: continue uses the ok color when fermadopo is
        // false, stop uses the error color when true, and the other falls back to the field color;
        // the call at the end sets the initial state.
        fun aggiornatogglefnz() {
            btnContinua.background = GradientDrawable().apply { setColor(if (!fermadopo) Colori.statook else Colori.sfondocampo); cornerRadius = dpiPx(6).toFloat() }
            btnFerma.background = GradientDrawable().apply { setColor(if (fermadopo) Colori.statoerrore else Colori.sfondocampo); cornerRadius = dpiPx(6).toFloat() }
            suggerimento.text = if (fermadopo) activity.getString(R.string.log_suggerimento_ferma)
                else activity.getString(R.string.log_suggerimento_continua)
        }
        btnContinua.setOnClickListener { fermadopo = false; aggiornatogglefnz() }
        btnFerma.setOnClickListener { fermadopo = true; aggiornatogglefnz() }
        aggiornatogglefnz()

        radice.addView(bottonepienofnz(activity, activity.getString(R.string.log_salva_cartella), Colori.bottoneprimario).apply {
            setOnClickListener {
                // A saved folder is reused at once; otherwise the choice is stored in
                // glofermadoporichiesta before the picker opens, and the dialog closes in both
                // cases.
                val uricartellasalvata = prefsfnz(activity).getString(PREF_CARTELLA_URI, null)
                if (uricartellasalvata != null) {
                    copiasucartellafnz(activity, Uri.parse(uricartellasalvata), true, fermadopo)
                } else {
                    glofermadoporichiesta = fermadopo
                    activity.startActivityForResult(
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        ),
                        glorichiestacartella
                    )
                }
                finestra.dismiss()
            }
        })
        radice.addView(bottonepienofnz(activity, activity.getString(R.string.log_condividi), Colori.accento).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpiPx(10) }
            setOnClickListener { condividifnz(activity, fermadopo); finestra.dismiss() }
        })
        radice.addView(bottonepienofnz(activity, activity.getString(R.string.log_annulla), Colori.bottoneneutro).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpiPx(10) }
            setOnClickListener { finestra.dismiss() }
        })

        finestra.setContentView(radice)
        finestra.show()
    }

    /**
     * Builds a centered text view used as a button; the 6 dp corner radius is computed as a float
     * without truncation.
     */
    private fun bottonepienofnz(activity: Activity, testo: String, sfondo: Int): TextView {
        fun dpiPx(dp: Int) = (dp * activity.resources.displayMetrics.density).toInt()
        return TextView(activity).apply {
            text = testo
            setTextColor(Colori.testoprincipale)
            gravity = Gravity.CENTER
            textSize = 14f
            setPadding(dpiPx(10), dpiPx(10), dpiPx(10), dpiPx(10))
            background = GradientDrawable().apply { setColor(sfondo); cornerRadius = 6 * activity.resources.displayMetrics.density }
        }
    }

    /**
     * A new document is created on every save; after the copy the internal file is deleted, so the
     * next entry starts a fresh log and a long press shows the no-events toast until then.
     */
    private fun copiasucartellafnz(
        activity: Activity,
        uricartella: Uri,
        dacartellagiapersistita: Boolean,
        fermadopo: Boolean = glofermadoporichiesta
    ) {
        val filelog = File(activity.filesDir, glonomefile)
        try {
            val cartella = DocumentFile.fromTreeUri(activity, uricartella)
                ?: throw IllegalStateException("creazione file destinazione fallita")
            val filedestinazione = cartella.createFile("application/json", glonomefile)
                ?: throw IllegalStateException("creazione file destinazione fallita")
            // Copy and delete hold the writer's lock, so no entry is appended in between and lost.
            synchronized(this) {
                activity.contentResolver.openOutputStream(filedestinazione.uri)?.use { uscita ->
                    filelog.inputStream().use { it.copyTo(uscita) }
                }
                filelog.delete()
            }
            // Logging is switched off only once the copy and delete have completed without
            // throwing.
            if (fermadopo) {
                gloattivo = false
                prefsfnz(activity).edit().putBoolean(PREF_ATTIVO, false).apply()
            }
        } catch (e: Exception) {
            // This error entry is written only if logging is still on; for a saved folder, its URI
            // is then forgotten so the next save opens the picker again.
            scrivilogfnz(activity, "GestoreLog", "salvacartella", "errore", e.message ?: "")
            if (dacartellagiapersistita) {
                prefsfnz(activity).edit().remove(PREF_CARTELLA_URI).apply()
                Toast.makeText(activity, R.string.log_cartella_non_valida, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The authority must match the app's declared provider; the file is shared in place and not
     * deleted, so later entries keep appending to it.
     */
    private fun condividifnz(activity: Activity, fermadopo: Boolean) {
        val filelog = File(activity.filesDir, glonomefile)
        try {
            val uriFile = FileProvider.getUriForFile(
                activity, activity.packageName + ".fileprovider", filelog
            )
            val inviaIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uriFile)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(inviaIntent, activity.getString(R.string.log_condividi)))
            // Logging stops as soon as the chooser is launched, whether or not the user completes
            // the share.
            if (fermadopo) {
                gloattivo = false
                prefsfnz(activity).edit().putBoolean(PREF_ATTIVO, false).apply()
            }
        } catch (e: Exception) {
            scrivilogfnz(activity, "GestoreLog", "condividi", "errore", e.message ?: "")
        }
    }

    /**
     * Produces a UTC timestamp to the second with a literal Z suffix; the formatter is created per
     * call, so no instance is shared between threads.
     */
    private fun isoadessofnz(): String {
        val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ITALY)
        formato.timeZone = TimeZone.getTimeZone("UTC")
        return formato.format(Date())
    }

    /**
     * The same preferences file is also used by ImpostazioniUtente, which can clear these keys.
     */
    private fun prefsfnz(contesto: Context): SharedPreferences =
        contesto.getSharedPreferences(glonomeprefscondiviso, Context.MODE_PRIVATE)
}
