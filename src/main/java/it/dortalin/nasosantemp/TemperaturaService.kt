/*
 * A foreground service that polls the battery temperature, and the CPU temperature when available,
 * on the main thread and shows them on an overlay with a rising, falling or steady mark for each.
 * A main-looper Handler runs a self-reposting runnable, started or restarted by onStartCommand,
 * and each tick runs one read cycle. That cycle turns each reading into a trend against a
 * time-windowed history and redraws the overlay only when the combined values change. Notification
 * actions send app-only broadcasts that toggle test mode or suspension, and a settings broadcast
 * forces a redraw. The companion object publishes a running flag and heartbeat timestamps so other
 * code can check whether polling is alive.
 */
package it.dortalin.nasosantemp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import kotlin.collections.ArrayDeque
import kotlin.math.max

class TemperaturaService : Service() {

    /**
     * Toggled by the test broadcast; it is part of the overlay change key and picks the test
     * action's label.
     */
    private var glomodalitatest = false
    /**
     * While true, each read cycle returns right after the diagnostics call, so the overlay is
     * neither updated nor redrawn.
     */
    private var glosospeso = false

    /**
     * Bound to the main looper, so polling runs on the same thread as the receivers' onReceive,
     * which also call the read cycle and touch the histories.
     */
    private val glogestorepolling = Handler(Looper.getMainLooper())
    /**
     * Delay between ticks, also copied into intervallocicloms each tick for the health check.
     */
    private var glointervallosondaggio: Long = 10_000L

    /**
     * Set in onCreate from LetturaCPU.inizializzafnz; when false, the CPU is never read and its
     * trend stays '-'.
     */
    private var glocpudisponibile: Boolean = true

    private val gloazionetest = "it.dortalin.nasosantemp.ACTION_TEST"
    private val gloazionesospendi = "it.dortalin.nasosantemp.ACTION_SOSPENDI"

    /**
     * With a 0.3 threshold, an oldest sample of 36.0 and a new reading of 36.5 give a delta of
     * 0.5, so the result is '^'; 36.2 would give '-'.
     */
    private val glofinestraandamentoms: Long = 45_000L
    private val glosogliavariazionetrend = 0.3f

    /**
     * Pairs of wall-clock milliseconds and degrees, oldest first, one deque per sensor.
     */
    private val glostoricobatteria = ArrayDeque<Pair<Long, Float>>()
    private val glostoricocpu = ArrayDeque<Pair<Long, Float>>()

    /**
     * Last overlay key drawn; setting it to null forces the next cycle to redraw even when
     * readings are unchanged.
     */
    private var gloultimotestomostrato: String? = null

    private val gloricevitoretest = object : BroadcastReceiver() {
        override fun onReceive(contesto: Context?, intento: Intent?) {
            // After toggling, it reads at once and rebuilds the notification so the action label
            // flips straight away.
            glomodalitatest = !glomodalitatest
            GestoreLog.scrivilogfnz(applicationContext, "TemperaturaService", "modalitatest", "ok", "attiva=$glomodalitatest")
            eseguicicloletturafnz()
            aggiornanotificafnz()
        }
    }

    private val gloricevitoresospendi = object : BroadcastReceiver() {
        override fun onReceive(contesto: Context?, intento: Intent?) {
            glosospeso = !glosospeso
            GestoreLog.scrivilogfnz(applicationContext, "TemperaturaService", "sospensione", "ok", "sospeso=$glosospeso")

            if (glosospeso) {
                // Clearing the key here means resuming redraws the overlay even if the
                // temperatures did not change while suspended.
                OverlayView.rimuovifnz(applicationContext)
                gloultimotestomostrato = null
            } else {
                eseguicicloletturafnz()
            }
            aggiornanotificafnz()
        }
    }

    private val gloricevitoreimpostazioni = object : BroadcastReceiver() {
        override fun onReceive(contesto: Context?, intento: Intent?) {
            OverlayView.applicaimpostazionilivefnz(applicationContext)
            // New settings must show at once, so the key is dropped before reading.
            gloultimotestomostrato = null
            eseguicicloletturafnz()
        }
    }

    private val globlocopolling = object : Runnable {
        override fun run() {
            // The heartbeat is stamped at the start of every tick; orecchiorispondibilefnz
            // measures its age.
            ultimocicloms = SystemClock.elapsedRealtime()
            intervallocicloms = glointervallosondaggio
            eseguicicloletturafnz()
            // The runnable reposts itself, so the chain continues until removeCallbacks is called.
            glogestorepolling.postDelayed(this, glointervallosondaggio)
        }
    }

    override fun onCreate() {
        super.onCreate()
        inesecuzione = true
        ultimocicloms = SystemClock.elapsedRealtime()

        DiagnosiTemp.servizioavviatofnz(applicationContext)
        creacanalenotificafnz()
        // Notification id 1 is reused by aggiornanotificafnz to replace this notification in
        // place.
        startForeground(1, costruiscinotificafnz())

        registraricevitoretestfnz()
        registraricevitoresospendifnz()
        registraricevitoreimpostazionifnz()

        glocpudisponibile = LetturaCPU.inizializzafnz(applicationContext)

        ImpostazioniUtente.applicafnz(applicationContext)

        SegnaleRiapertura.avviafnz(applicationContext)

        GestoreLog.scrivilogfnz(
            applicationContext,
            "TemperaturaService",
            "avvio",
            "ok",
            "cpu_metodo=${LetturaCPU.metodocpu} cpu_disponibile=$glocpudisponibile"
        )
    }

    override fun onStartCommand(intento: Intent?, flag: Int, idavvio: Int): Int {
        DiagnosiTemp.richiestaavviofnz(applicationContext, intento, flag, idavvio)

        // Removing before posting keeps repeated start commands from running parallel polling
        // chains and makes the first read happen immediately.
        glogestorepolling.removeCallbacks(globlocopolling)
        glogestorepolling.post(globlocopolling)
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so the health check reports false as soon as shutdown begins.
        inesecuzione = false

        GestoreLog.scrivilogfnz(applicationContext, "TemperaturaService", "chiusura", "ok")
        DiagnosiTemp.servizioterminatofnz(applicationContext)

        SegnaleRiapertura.fermafnz()

        glogestorepolling.removeCallbacks(globlocopolling)

        OverlayView.rimuovifnz(applicationContext)

        // unregisterReceiver throws if the receiver is not registered; those exceptions are
        // ignored so teardown still reaches super.onDestroy.
        try { unregisterReceiver(gloricevitoretest) } catch (e: Exception) { }
        try { unregisterReceiver(gloricevitoresospendi) } catch (e: Exception) { }
        try { unregisterReceiver(gloricevitoreimpostazioni) } catch (e: Exception) { }

        super.onDestroy()
    }

    override fun onTaskRemoved(intentoradice: Intent?) {
        DiagnosiTemp.rimossodairecentifnz(applicationContext)
        super.onTaskRemoved(intentoradice)
    }

    override fun onBind(intento: Intent?): IBinder? = null

    private fun eseguicicloletturafnz() {
        // Diagnostics see every cycle, including suspended ones.
        DiagnosiTemp.cicloletturafnz(applicationContext, glosospeso)

        if (glosospeso) return

        try {
            val orario = System.currentTimeMillis()

            val tempbatteria = leggitemperaturabatteriafnz()
            val tempcpu = if (glocpudisponibile) LetturaCPU.leggitemperaturacpufnz() else null

            // A null reading yields '-' and leaves that sensor's history untouched.
            val trendbatteria = tempbatteria?.let { calcolatrendfnz(glostoricobatteria, it, orario) } ?: '-'
            val trendcpu = tempcpu?.let { calcolatrendfnz(glostoricocpu, it, orario) } ?: '-'

            aggiornaoverlayseservefnz(tempbatteria, tempcpu, trendbatteria, trendcpu)

        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(applicationContext, "TemperaturaService", "cicloletture", "errore", e.message ?: "")
        }
    }

    private fun aggiornaoverlayseservefnz(tempbatteria: Float?, tempcpu: Float?, trendbatteria: Char, trendcpu: Char) {
        // The key joins every overlay input, and a null temperature prints as "null", so any
        // change in value, availability, mode or trend triggers a redraw.
        val corrente =
            "${tempbatteria}|${tempcpu}|${glocpudisponibile}|${glomodalitatest}|${trendbatteria}|${trendcpu}"

        if (corrente == gloultimotestomostrato) return
        gloultimotestomostrato = corrente

        OverlayView.aggiornafnz(
            applicationContext,
            tempbatteria,
            tempcpu,
            glocpudisponibile,
            glomodalitatest,
            trendbatteria,
            trendcpu
        )
    }

    /**
     * The baseline is the oldest stored sample, captured before pruning, so it can be slightly
     * older than the 45 s window; the first call for a sensor returns '-'. With ticks 10 s apart,
     * at t=50 s the baseline is the t=0 sample, which is then pruned, so the next tick compares
     * against t=10 s.
     */
    private fun calcolatrendfnz(storico: ArrayDeque<Pair<Long, Float>>, valoreattuale: Float, orario: Long): Char {
        val valorePrecedente = storico.firstOrNull()?.second

        storico.addLast(orario to valoreattuale)

        // The sample just added has age zero, so pruning never empties the deque.
        while (storico.isNotEmpty() && (orario - storico.first().first) > glofinestraandamentoms) {
            storico.removeFirst()
        }

        if (valorePrecedente == null) return '-'

        val delta = valoreattuale - valorePrecedente
        return when {
            delta > glosogliavariazionetrend -> '^'
            delta < -glosogliavariazionetrend -> 'v'
            else -> '-'
        }
    }

    private fun leggitemperaturabatteriafnz(): Float? {
        val filtro = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering with a null receiver only returns the sticky battery intent; no receiver
        // stays registered.
        val statobatteria = registerReceiver(null, filtro)

        // La temperatura della batteria arriva in decimi di grado
        val tempdecimi = statobatteria?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // A missing sticky intent or a missing extra both give null, which becomes '-' downstream.
        if (tempdecimi == null || tempdecimi == Int.MIN_VALUE) return null

        // The extra is in tenths of a degree, so 365 becomes 36.5.
        return tempdecimi / 10.0f
    }

    private fun creacanalenotificafnz() {
        val manager = getSystemService(NotificationManager::class.java)
        val canale = NotificationChannel(
            "nasosantemp_channel",
            getString(R.string.nome_app),
            NotificationManager.IMPORTANCE_MIN
        )
        manager.createNotificationChannel(canale)
    }

    private fun registraricevitoretestfnz() {
        val filtro = IntentFilter(gloazionetest)
        // The flag exists from API 33; as not exported, the receiver gets only this app's
        // broadcasts, which the package-scoped notification intents are.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gloricevitoretest, filtro, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gloricevitoretest, filtro)
        }
    }

    private fun registraricevitoresospendifnz() {
        val filtro = IntentFilter(gloazionesospendi)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gloricevitoresospendi, filtro, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gloricevitoresospendi, filtro)
        }
    }

    private fun registraricevitoreimpostazionifnz() {
        val filtro = IntentFilter(ACTION_IMPOSTAZIONI_AGGIORNATE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gloricevitoreimpostazioni, filtro, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gloricevitoreimpostazioni, filtro)
        }
    }

    private fun aggiornanotificafnz() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(1, costruiscinotificafnz())
    }

    private fun costruiscinotificafnz(): Notification {
        val intentotest = Intent(gloazionetest).setPackage(packageName)
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct.
        val pendingtest = PendingIntent.getBroadcast(
            this,
            0,
            intentotest,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val intentosospendi = Intent(gloazionesospendi).setPackage(packageName)
        val pendingsospendi = PendingIntent.getBroadcast(
            this,
            1,
            intentosospendi,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Labels follow current state, which is why each toggle rebuilds the notification.
        val etichettatest = if (glomodalitatest) getString(R.string.notifica_test_disattiva) else getString(R.string.notifica_test_attiva)
        val etichettasospendi = if (glosospeso) getString(R.string.notifica_sospendi_riattiva) else getString(R.string.notifica_sospendi_sospendi)

        val intentoimpostazioni = Intent(this, SchermataImpostazioni::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingimpostazioni = PendingIntent.getActivity(
            this,
            2,
            intentoimpostazioni,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "nasosantemp_channel")
            .setContentTitle(getString(R.string.notifica_titolo))
            .setContentText(getString(R.string.notifica_testo))
            .setSmallIcon(R.drawable.icona_notifica)
            .addAction(0, etichettatest, pendingtest)
            .addAction(0, etichettasospendi, pendingsospendi)
            .addAction(0, getString(R.string.notifica_impostazioni), pendingimpostazioni)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_IMPOSTAZIONI_AGGIORNATE = "it.dortalin.nasosantemp.ACTION_IMPOSTAZIONI_AGGIORNATE"

        /**
         * Set in onCreate and cleared in onDestroy.
         */
        var inesecuzione: Boolean = false

        /**
         * Volatile so readers on other threads see the latest heartbeat written by the main
         * thread.
         */
        @Volatile var ultimocicloms: Long = 0L
        @Volatile var intervallocicloms: Long = 10_000L

        /**
         * Returns false when the service is not running and true before any heartbeat exists;
         * otherwise the heartbeat must be no older than max(35 s, 3 × interval). With the 10000 ms
         * interval, 3 × 10000 = 30000 is below 35000, so 35 s are allowed.
         */
        fun orecchiorispondibilefnz(): Boolean {
            if (!inesecuzione) return false
            val ultimo = ultimocicloms
            val intervallo = intervallocicloms
            if (ultimo == 0L) return true
            val soglia = max(35_000L, intervallo * 3)
            return (SystemClock.elapsedRealtime() - ultimo) <= soglia
        }
    }
}
