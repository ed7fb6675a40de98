package it.dortalin.nasosantemp

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Diagnosi del servizio di temperatura (solo righe di log tramite GestoreLog).
 *
 * Cosa registra:
 *  - "stato_precedente" all'avvio del servizio: ultimo battito di vita e se
 *    la chiusura precedente e' stata normale (onDestroy eseguito) o anomala.
 *  - "uscita_processo" all'avvio: motivi delle uscite del processo non
 *    ancora registrate (da API 30).
 *  - "chiusura_dettaglio" a ogni onDestroy.
 *  - "cisei_dopo_pausa" quando un ci-sei arriva dopo un lungo silenzio
 *    (normale a schermo spento: GestoreApp controlla solo a schermo acceso).
 *  - "cisei_ciclo_lettura_fermo" se arriva un ci-sei ma il ciclo di lettura
 *    e' fermo da troppo.
 *  - "riepilogo_cisei" ogni 15 min: ricevuti / risposti / errori di invio /
 *    cicli fermi / pausa massima.
 */
object DiagnosiTemp {

    // contatori e istanti della finestra di riepilogo corrente
    private var gloultimociclo = 0L
    private var gloultimosalvataggiobattito = 0L
    /**
     * Zero means no ci-sei yet in this window, so no gap is measured for the next one.
     */
    private var gloultimocisei = 0L
    private var gloriceviticisei = 0
    private var glorispostecisei = 0
    private var gloerroricisei = 0
    private var glociclifermi = 0
    private var glopausamax = 0L
    private var glofinestrainizio = 0L

    // true se il ciclo di lettura e' sospeso di proposito
    private var glosospeso = false

    private const val glonomeprefsdiagnosi = "cfg_diagnosi_temp"
    private const val glochiavebattito = "ultimo_battito"
    private const val glochiavechiusurapulita = "chiusura_pulita"
    private const val glochiaveuscitaletta = "ultimo_exit_letto" // timestamp (ms) dell'uscita piu' recente gia' registrata

    // ogni quanto salvare il battito di vita
    private const val glointervallosalvabattitoms = 5 * 60 * 1000L

    // intervallo del riepilogo di diagnosi
    private const val glointervalloriepilogoms = 15 * 60 * 1000L
    // oltre questa eta' il ciclo di lettura e' considerato fermo
    private const val glosogliacicloferma = 60 * 1000L
    // pausa tra due ci-sei oltre la quale si scrive una riga
    private const val glosogliapausaciseims = 5 * 60 * 1000L
    // quante uscite del processo leggere al massimo
    private const val glomassimouscitelette = 5

    // extra dell'Intent di avvio che indica da dove viene la richiesta
    const val extraorigine = "origine"

    /**
     * All'avvio del servizio: riga di stato su quanto precede questo avvio
     * (ultimo battito e tipo di chiusura precedente).
     */
    @Synchronized
    fun servizioavviatofnz(contesto: Context) {
        // With logging off nothing is saved, including the heartbeat and the clean-close flag, so
        // the next start may read values left from an earlier logged run.
        if (!GestoreLog.attivofnz()) return
        val contestoapp = contesto.applicationContext
        try {
            val prefs = prefsfnz(contestoapp)
            val adesso = System.currentTimeMillis()
            val ultimobattito = prefs.getLong(glochiavebattito, 0L)
            // Defaults to true when no preference exists yet, so a first start is never reported
            // as an abnormal close.
            val chiusurapulita = prefs.getBoolean(glochiavechiusurapulita, true)
            // A stored heartbeat of 0 means no earlier start with logging on, so no gap can be
            // computed.
            val dettaglio = if (ultimobattito > 0L) {
                "ultimo_battito=${isofnz(ultimobattito)} " +
                    "(${(adesso - ultimobattito) / 1000} s prima di questo avvio) " +
                    "chiusura_precedente=" + if (chiusurapulita)
                        "normale (onDestroy eseguito)"
                    else
                        "ANOMALA (nessun onDestroy: processo terminato dal sistema o dall'utente)"
            } else {
                "nessun battito precedente (primo avvio con log attivo)"
            }
            GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "stato_precedente",
                if (chiusurapulita) "ok" else "avviso", dettaglio)
            // motivi delle uscite del processo non ancora registrate
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) leggiuscitefnz(contestoapp)
            // nuova finestra: azzera gli accumulatori e segna la chiusura come non pulita
            gloultimociclo = adesso
            gloultimosalvataggiobattito = adesso
            gloultimocisei = 0L
            glofinestrainizio = adesso
            azzeracontatorifnz()
            // Marks the close as not clean right away. Only servizioterminatofnz sets it back to
            // true, so a kill before onDestroy is reported as ANOMALA at the next start.
            prefs.edit()
                .putLong(glochiavebattito, adesso)
                .putBoolean(glochiavechiusurapulita, false)
                .apply()
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "stato_precedente",
                "errore", e.message ?: "")
        }
    }

    /** A ogni onDestroy del servizio: salva il battito e segna la chiusura come pulita. */
    @Synchronized
    fun servizioterminatofnz(contesto: Context) {
        if (!GestoreLog.attivofnz()) return
        val contestoapp = contesto.applicationContext
        try {
            val adesso = System.currentTimeMillis()
            prefsfnz(contestoapp).edit()
                .putLong(glochiavebattito, adesso)
                .putBoolean(glochiavechiusurapulita, true)
                .apply()
            GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "chiusura_dettaglio",
                "ok",
                "ultimo_ciclo_lettura=${etaciclofnz(adesso)} ${statofnz(contestoapp)}")
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "chiusura_dettaglio",
                "errore", e.message ?: "")
        }
    }

    /**
     * A onStartCommand: registra ogni richiesta di avvio e la sua origine
     * (extra dell'Intent).
     */
    @Synchronized
    fun richiestaavviofnz(contesto: Context, intento: Intent?, flag: Int, idavvio: Int) {
        if (!GestoreLog.attivofnz()) return
        // i riavvii da START_STICKY arrivano con Intent nullo
        val sorgente = if (intento == null) {
            "riavvio_dal_sistema (START_STICKY, intent nullo)"
        } else {
            // When the caller set no origin extra, the action is logged instead, or "-" if there
            // is none.
            intento.getStringExtra(extraorigine)
                ?: "sconosciuta (action=${intento.action ?: "-"})"
        }

        GestoreLog.scrivilogfnz(contesto, "DiagnosiTemp", "richiesta_avvio",
            "ok", "origine=$sorgente startId=$idavvio flag=$flag")
    }

    /** App rimossa dai recenti (swipe): solo una riga di traccia. */
    @Synchronized
    fun rimossodairecentifnz(contesto: Context) {
        if (!GestoreLog.attivofnz()) return
        val contestoapp = contesto.applicationContext
        GestoreLog.scrivilogfnz(contesto, "DiagnosiTemp", "app_rimossa_dai_recenti",
            "ok",
            "il servizio resta attivo salvo chiusura forzata ${statofnz(contestoapp)}")
    }

    /** A ogni ciclo di lettura: ricorda quando e' girato e se e' sospeso, e salva il battito (al massimo ogni glointervallosalvabattitoms). */
    @Synchronized
    fun cicloletturafnz(contesto: Context, sospeso: Boolean) {
        val adesso = System.currentTimeMillis()
        gloultimociclo = adesso
        glosospeso = sospeso
        if (!GestoreLog.attivofnz()) return
        // Caps preference writes to one every 5 min. gloultimociclo and glosospeso are still
        // updated on every call, even with logging off, so the stopped-cycle check always sees
        // fresh values.
        if (adesso - gloultimosalvataggiobattito < glointervallosalvabattitoms) return
        gloultimosalvataggiobattito = adesso
        try {
            val contestoapp = contesto.applicationContext
            prefsfnz(contestoapp).edit()
                .putLong(glochiavebattito, adesso)
                .putBoolean(glochiavechiusurapulita, false)
                .apply()
        } catch (_: Exception) {
            // niente: resta l'ultimo battito salvato
        }
    }

    /**
     * A ogni ci-sei ricevuto da GestoreApp: conta, misura la pausa dal
     * precedente e segnala se il ciclo di lettura non sta girando da un po'.
     */
    @Synchronized
    fun ciseiricevutofnz(contesto: Context) {
        if (!GestoreLog.attivofnz()) return
        val contestoapp = contesto.applicationContext
        val adesso = System.currentTimeMillis()
        gloriceviticisei++

        // pausa dal ci-sei precedente
        val prec = gloultimocisei
        // The first ci-sei of a window has no predecessor, because gloultimocisei is reset to 0 at
        // start. No gap is measured for it.
        if (prec > 0) {
            val pausa = adesso - prec
            if (pausa > glopausamax) glopausamax = pausa
            // informativa: a schermo spento GestoreApp non chiede
            if (pausa > glosogliapausaciseims) {
                GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "cisei_dopo_pausa",
                    "ok",
                    "nessun ci-sei per ${pausa / 1000} s (normale a schermo spento: " +
                        "GestoreApp controlla solo a schermo acceso) ${statofnz(contestoapp)}")
            }
        }
        gloultimocisei = adesso
        // ci-sei ricevuto mentre il ciclo di lettura, non sospeso, e' fermo: la risposta sara' vecchia
        if (!glosospeso) {
            val ciclo = gloultimociclo
            // Zero means no read cycle has run since the window was reset, which counts as
            // stopped. Otherwise, with a 60 s threshold, a gap of 61 s counts and one of 60 s does
            // not.
            if (ciclo == 0L || adesso - ciclo > glosogliacicloferma) {
                glociclifermi++
                GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "cisei_ciclo_lettura_fermo",
                    "avviso",
                    "ricevuto ci-sei ma il ciclo di lettura non gira da " +
                        "${etaciclofnz(adesso)} (GestoreApp vedra' comunque una risposta) " +
                        statofnz(contestoapp))
            }
        }
    }

    /**
     * Dopo ogni risposta a un ci-sei: conta riuscite e fallite e, al massimo
     * ogni glointervalloriepilogoms, scrive il riepilogo della finestra.
     */
    @Synchronized
    fun ciseirispostofnz(contesto: Context, inviata: Boolean, errore: String) {
        if (!GestoreLog.attivofnz()) return
        val contestoapp = contesto.applicationContext
        if (inviata) glorispostecisei++ else {
            gloerroricisei++
            GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "cisei_risposta",
                "errore", "invio del ci-sono fallito: $errore")
        }
        val adesso = System.currentTimeMillis()
        // The summary is written only when a reply arrives. With no replies, a window can last
        // well past 15 min, and finestra= shows its real length in whole minutes.
        if (adesso - glofinestrainizio < glointervalloriepilogoms) return
        val conproblemi = gloerroricisei > 0 || glociclifermi > 0
        GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "riepilogo_cisei",
            if (conproblemi) "avviso" else "ok",
            "finestra=${(adesso - glofinestrainizio) / 60000} min " +
                "ricevuti=$gloriceviticisei risposti=$glorispostecisei " +
                "errori_invio=$gloerroricisei cicli_fermi=$glociclifermi " +
                "pausa_max_tra_cisei=${glopausamax / 1000} s " +
                statofnz(contestoapp))
        // A new window starts from the summary time, and counters go back to zero even if the
        // write fails.
        glofinestrainizio = adesso
        azzeracontatorifnz()
    }

    /** Registrazione generica di una riga di diagnosi. */
    fun registrazionefnz(contesto: Context, azione: String, esito: String, dettaglio: String) {
        GestoreLog.scrivilogfnz(contesto, "DiagnosiTemp", azione, esito, dettaglio)
    }

    private fun azzeracontatorifnz() {
        gloriceviticisei = 0
        glorispostecisei = 0
        gloerroricisei = 0
        glociclifermi = 0
        glopausamax = 0L
    }

    // "X s fa" dall'ultimo ciclo di lettura del servizio
    private fun etaciclofnz(adesso: Long): String {
        val ciclo = gloultimociclo
        // Example: a cycle 12 500 ms ago gives "12 s fa", because integer division drops the
        // fraction.
        return if (ciclo == 0L) "mai" else "${(adesso - ciclo) / 1000} s fa"
    }

    /** Stato di ciclo, overlay, servizio e schermo, per leggere
     *  il contesto di ogni riga a colpo d'occhio. */
    private fun statofnz(contestoapp: Context): String {
        val schermo = try {
            // A failure reading the screen state gives "?" instead of discarding the whole line.
            val pm = contestoapp.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isInteractive) "acceso" else "spento"
        } catch (_: Exception) {
            "?"
        }
        return "[ultimo_ciclo=${etaciclofnz(System.currentTimeMillis())} " +
            "sospeso=$glosospeso " +
            "overlay_presente=${OverlayView.presentefnz()} " +
            "servizio_in_esecuzione=${TemperaturaService.inesecuzione} " +
            "schermo=$schermo]"
    }

    /**
     * Legge dal sistema i motivi d'uscita recenti del processo e registra
     * quelli piu' nuovi dell'ultima uscita gia' registrata.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun leggiuscitefnz(contestoapp: Context) {
        try {
            val prefs = prefsfnz(contestoapp)
            // Holds the timestamp of the newest exit already logged. Exits at or before it are
            // skipped, so each exit is logged once across restarts.
            val ultimoletto = prefs.getLong(glochiaveuscitaletta, 0L)
            val attmgr = contestoapp.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
            // Passing pid 0 asks for any process of this package, and at most
            // glomassimouscitelette entries come back, so older unread exits beyond that limit are
            // never seen.
            val uscite = attmgr.getHistoricalProcessExitReasons(
                contestoapp.packageName, 0, glomassimouscitelette)
            // Sorted oldest first so the lines appear in order. piunuova is still taken as a
            // maximum, so the stored mark never moves back.
            val cronologia = uscite.sortedBy { it.timestamp }
            var piunuova = ultimoletto

            for (uscita in cronologia) {
                if (uscita.timestamp <= ultimoletto) continue
                val quando = isofnz(uscita.timestamp)
                val motivo = nomemotivofnz(uscita.reason)
                val stato = uscita.status
                val importanza = uscita.importance
                val descrizione = uscita.description ?: "-"
                GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "uscita_processo",
                    "ok",
                    "quando=$quando motivo=$motivo stato=$stato " +
                        "importanza=$importanza descrizione=$descrizione")
                if (uscita.timestamp > piunuova) piunuova = uscita.timestamp
            }

            // Writes only when something new was logged, which avoids an edit on every start.
            if (piunuova != ultimoletto) {
                prefs.edit().putLong(glochiaveuscitaletta, piunuova).apply()
            }
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(contestoapp, "DiagnosiTemp", "uscita_processo",
                "errore", e.message ?: "")
        }
    }

    // nomi dei motivi: i valori sono quelli di
    // ApplicationExitInfo.REASON_* (API 30)
    @RequiresApi(Build.VERSION_CODES.R)
    private fun nomemotivofnz(motivo: Int): String = when (motivo) {
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF (si e' chiuso da solo)"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED (ucciso con un segnale, tipico di kill del sistema/produttore)"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY (memoria scarsa)"
        ApplicationExitInfo.REASON_CRASH -> "CRASH (eccezione non gestita)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR (app non risponde)"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE (permesso cambiato)"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED (chiusura forzata dall'utente)"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "codice $motivo (FREEZER=14, PACKAGE_STATE_CHANGE=15, PACKAGE_UPDATED=16)"
    }

    private fun isofnz(istante: Long): String {
        // The Z suffix is a literal, so the time zone must be set to UTC for it to hold. Example:
        // 0 ms formats as 1970-01-01T00:00:00Z.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ITALY)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(istante))
    }

    private fun prefsfnz(contestoapp: Context): SharedPreferences =
        contestoapp.getSharedPreferences(glonomeprefsdiagnosi, Context.MODE_PRIVATE)
}
