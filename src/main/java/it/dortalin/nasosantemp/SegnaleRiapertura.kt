package it.dortalin.nasosantemp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

// Registra la presenza del servizio di temperatura presso GestoreApp e
// risponde ai suoi controlli "ci sei?". La registrazione viene ritentata
// secondo una schedula finché GestoreApp non conferma; esauriti i
// tentativi si rinuncia fino al prossimo avvio del servizio.
object SegnaleRiapertura {

    private const val azionecisei = "it.dortalin.AZIONE_CI_SEI"
    private const val azionecisono = "it.dortalin.AZIONE_CI_SONO"

    // Azione ed extra della registrazione presso GestoreApp.
    private const val azioneregistrapresenza = "it.dortalin.AZIONE_PRESENZA_ATTIVA"
    private const val extrapackage = "package"
    private const val extracategoria = "categoria"
    private const val extraclasse = "classe_servizio"
    private const val extraintervallo = "intervallo"
    private const val categoria = "sempre_attivo"

    private const val classeservizio =
        "it.dortalin.nasosantemp.TemperaturaService"

    // Intervallo di controllo comunicato a GestoreApp nella registrazione.
    private const val intervallocontrolloms = 60L * 1000L

    // Conferma di registrazione inviata da GestoreApp.
    private const val azioneregistrato = "it.dortalin.AZIONE_REGISTRATO"

    // Package di GestoreApp, per il broadcast esplicito della
    // registrazione.
    private const val pacchettogestoreapp = "it.dortalin.gestoreapp"

    // Schedula dei tentativi di registrazione: ritardo in millisecondi
    // prima di ciascun tentativo, contato dal tentativo precedente. I
    // primi sono ravvicinati, poi si allarga.
    private val schedulatentativims =
        longArrayOf(0, 5_000, 10_000, 20_000, 40_000, 60_000, 80_000, 120_000)

    private var contestoapp: Context? = null
    private var thread: HandlerThread? = null
    internal var handler: Handler? = null
    private var ricevitore: BroadcastReceiver? = null

    // Stato della registrazione (sul thread del ricevitore / handler).
    internal var registrato = false
    internal var indicetentativo = 0
    internal var tsprimoinvio = 0L

    fun avviafnz(contesto: Context) {
        val app = contesto.applicationContext
        contestoapp = app

        // The thread is created only once; repeated starts reuse the same handler and looper.
        if (thread == null) {
            val nuovothread = HandlerThread("segnaleRiaperturaTemp")
            nuovothread.start()
            thread = nuovothread
            handler = Handler(nuovothread.looper)
        }
        registraorecchiofnz(app)

        // Nuovo ciclo di registrazione: si registra presso GestoreApp
        // all'avvio del servizio e si ritenta finché non arriva conferma.
        registrato = false
        indicetentativo = 0
        tsprimoinvio = 0L
        DiagnosiTemp.registrazionefnz(
            app, "avvio_segnale", "ok",
            "orecchio registrato, parte la registrazione presso GestoreApp " +
                "(max ${schedulatentativims.size} tentativi)"
        )
        pianificatentativofnz()
    }

    fun fermafnz() {
        // Pending attempts are removed before the receiver and thread go, so nothing runs on a
        // looper that is quitting.
        handler?.removeCallbacksAndMessages(null)
        ricevitore?.let {
            // Unregistering can throw if the receiver is no longer registered; that is ignored so
            // the stop still finishes.
            try { contestoapp?.unregisterReceiver(it) } catch (_: Exception) {}
        }
        ricevitore = null

        thread?.quitSafely()
        thread = null
        handler = null
        registrato = false
    }

    private fun registraorecchiofnz(ctx: Context) {
        // Guard against registering the same receiver twice when avviafnz is called again.
        if (ricevitore != null) return

        ricevitore = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    azionecisei -> rispondiciseifnz(context.applicationContext)
                    azioneregistrato -> {
                        // GestoreApp ha accettato la registrazione: si
                        // annullano i tentativi pendenti.
                        registrato = true
                        // Clearing every pending callback stops the scheduled attempts; the flag
                        // also stops any runnable that is already running.
                        handler?.removeCallbacksAndMessages(null)
                        DiagnosiTemp.registrazionefnz(
                            context.applicationContext, "ack_registrazione", "ok",
                            "conferma di GestoreApp dopo " +
                                (if (tsprimoinvio > 0) System.currentTimeMillis() - tsprimoinvio else -1L) +
                                " ms, tentativi=$indicetentativo"
                        )
                    }
                }
            }
        }

        val filtro = IntentFilter().apply {
            addAction(azionecisei)
            addAction(azioneregistrato)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver runs on the dedicated handler, so registrato and indicetentativo are
            // read and written on the same thread as the scheduled attempts. It is exported
            // because the broadcasts come from another package.
            ctx.registerReceiver(ricevitore, filtro, null, handler, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(ricevitore, filtro, null, handler)
        }
    }

    // Programma il prossimo tentativo se non si ha ancora la conferma.
    // Gira sull'handler dedicato (niente blocchi sul Main).
    private fun pianificatentativofnz() {
        val h = handler ?: return
        if (registrato) return
        // Once the schedule is used up no further attempt is posted; only a new avviafnz restarts
        // the cycle.
        if (indicetentativo >= schedulatentativims.size) {
            contestoapp?.let {
                DiagnosiTemp.registrazionefnz(
                    it, "registrazione", "errore",
                    "nessuna conferma di GestoreApp dopo $indicetentativo tentativi: " +
                        "rinuncia fino al prossimo avvio del servizio"
                )
            }
            return
        }
        // Each delay counts from the previous attempt, so the last attempt runs about 335 seconds
        // after the first, which is sent at once.
        val ritardo = schedulatentativims[indicetentativo]
        h.postDelayed({
            // A confirmation can arrive after this runnable was posted; checking again avoids
            // sending once more after the ack.
            if (registrato) return@postDelayed
            inviaregistrazionefnz()
            // Incremented after sending, so the log of this send shows a number one higher than
            // the index.
            indicetentativo++
            pianificatentativofnz()
        }, ritardo)
    }

    private fun inviaregistrazionefnz() {
        val ctx = contestoapp ?: return
        if (tsprimoinvio == 0L) tsprimoinvio = System.currentTimeMillis()
        DiagnosiTemp.registrazionefnz(
            ctx, "registrazione", "ok",
            "invio tentativo ${indicetentativo + 1}/${schedulatentativims.size}"
        )

        // Broadcast esplicito verso GestoreApp con i parametri della
        // registrazione.
        try {
            val presenza = Intent(azioneregistrapresenza).apply {
                setPackage(pacchettogestoreapp)
                putExtra(extrapackage, ctx.packageName)
                putExtra(extracategoria, categoria)
                putExtra(extraclasse, classeservizio)
                putExtra(extraintervallo, intervallocontrolloms)
            }
            ctx.sendBroadcast(presenza)
        } catch (e: Exception) {
            DiagnosiTemp.registrazionefnz(
                ctx, "registrazione", "errore",
                "invio registrazione fallito: ${e.message ?: e.toString()}"
            )
        }
    }

    internal fun rispondiciseifnz(ctx: Context) {
        DiagnosiTemp.ciseiricevutofnz(ctx)

        // Se il monitoraggio non e' attivo non si risponde, cosi'
        // GestoreApp riavvia il servizio.
        if (!TemperaturaService.orecchiorispondibilefnz()) {
            DiagnosiTemp.ciseirispostofnz(
                ctx, false,
                "monitoraggio non attivo (processo in cache, servizio fermo): " +
                    "non rispondo, mi faccio riavviare da GestoreApp"
            )
            return
        }

        var ok = false
        var errore = ""
        try {
            val resp = Intent(azionecisono).apply {
                setPackage(pacchettogestoreapp)
                putExtra(extrapackage, ctx.packageName)
            }
            ctx.sendBroadcast(resp)
            // ok is set only if sendBroadcast does not throw; it says nothing about whether
            // GestoreApp received the reply.
            ok = true
        } catch (e: Exception) {
            errore = e.message ?: e.toString()
        }
        DiagnosiTemp.ciseirispostofnz(ctx, ok, errore)
    }
}
