/*
 * Robolectric tests for the temperature service and its overlay. They cover colour thresholds and
 * when the overlay shows, the trend arrow over a time window, how LetturaCPU starts from
 * ServizioTermicoFinto, replies to "ci sei" broadcasts, registration broadcasts to the manager
 * app, the previous-shutdown note written to the log, and reloading of saved settings. Time is
 * advanced with idlefnz, and the overlay is checked through its rendered text.
 */
package it.dortalin.nasosantemp

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/* Regole del servizio: soglie e colori dell'overlay, andamento, lettura CPU, risposta ai ci-sei,
   registrazione presso GestoreApp, diagnosi. */
@RunWith(RobolectricTestRunner::class)
class RegoleServizioTest : BaseProva() {

    @Test
    fun overlay_coloriconsoglieinclusive() {
        // Spans 1 and 3 carry the colours of the battery value and the CPU value.
        fun colorifnz(batteria: Float, cpu: Float) = OverlayView.costruiscitestofnz(batteria, cpu, true, true, '-', '-')
            .let { testo -> testo.getSpans(0, testo.length, ForegroundColorSpan::class.java).map { it.foregroundColor } }
            .let { listOf(it[1], it[3]) }
        val (verde, giallo, rosso) = listOf(OverlayView.coloreverde, OverlayView.coloregiallo, OverlayView.colorerosso)
        assertEquals(listOf(verde, verde), colorifnz(39.9f, 59.9f))
        // Yellow thresholds are inclusive: 40 and 60 already turn yellow, while 39.9 and 59.9 stay
        // green.
        assertEquals(listOf(giallo, giallo), colorifnz(40f, 60f))
        assertEquals(listOf(giallo, giallo), colorifnz(44.9f, 79.9f))
        // Red thresholds are inclusive too: 45 and 80 are red, while 44.9 and 79.9 stay yellow.
        assertEquals(listOf(rosso, rosso), colorifnz(45f, 80f))
    }

    @Test
    fun overlay_mostratosolodallasogliagialla() {
        OverlayView.aggiornafnz(app, 39.9f, 59.9f, true)
        assertNull(overlayfnz())
        // With the fourth argument false, CPU 90 does not count, so battery 39.9 alone keeps the
        // overlay hidden.
        OverlayView.aggiornafnz(app, 39.9f, 90f, false)
        assertNull(overlayfnz())
        OverlayView.aggiornafnz(app, 40f, 90f, false)
        assertEquals("Temp.  Batt. 40°C -", overlayfnz())
        // modalitatest shows both values even below every threshold.
        OverlayView.aggiornafnz(app, 20f, 30f, true, modalitatest = true)
        assertEquals("Temp.  Batt. 20°C -  CPU 30°C -", overlayfnz())
    }

    @Test
    fun andamento_sullafinestradi45secondi() {
        // 410 and 414 both show as 41°C, yet the rise between them gives the "^" arrow.
        batteriafnz(410)
        serviziofnz()
        batteriafnz(414)
        idlefnz(10)
        assertEquals("Temp.  Batt. 41°C ^", overlayfnz())
        repeat(4) { idlefnz(10) }
        // a 50 s il confronto è ancora con la prima lettura, poi questa esce dalla finestra
        assertEquals("Temp.  Batt. 41°C ^", overlayfnz())
        idlefnz(10)
        // At 60 s the 410 reading has left the window, so 414 against 414 gives "-".
        assertEquals("Temp.  Batt. 41°C -", overlayfnz())
        batteriafnz(410)
        idlefnz(10)
        assertEquals("Temp.  Batt. 41°C v", overlayfnz())
    }

    @Test
    fun letturacpu_scartaprimaletturaecopiasoglie() {
        // A current reading of -50 is rejected and leaves the default thresholds of 60 and 80. A
        // reading of -49 is accepted and copies throttling 70 and shutdown 95.
        val termico = termicofnz(-50f).apply { throttling = floatArrayOf(70f); spegnimento = floatArrayOf(95f) }
        LetturaCPU.inizializzafnz(app)
        assertNotEquals("api24", LetturaCPU.metodocpu)
        assertEquals(listOf(60f, 80f), listOf(OverlayView.sogliagiallocpu, OverlayView.sogliarossacpu))
        termico.corrente = floatArrayOf(-49f)
        LetturaCPU.inizializzafnz(app)
        assertEquals("api24", LetturaCPU.metodocpu)
        assertEquals(listOf(70f, 95f), listOf(OverlayView.sogliagiallocpu, OverlayView.sogliarossacpu))
    }

    @Test
    fun cisei_rispostasoloconciclovivo() {
        // Advancing 100 s keeps elapsedRealtime minus 60_000 positive.
        idlefnz(100)
        fun rispostefnz(): Int {
            SegnaleRiapertura.rispondiciseifnz(app)
            return shadowOf(app).broadcastIntents.count { it.action == "it.dortalin.AZIONE_CI_SONO" }
        }
        // The broadcast counts are cumulative: each assert counts every reply sent so far.
        assertEquals(0, rispostefnz())
        TemperaturaService.inesecuzione = true
        assertEquals(1, rispostefnz())
        TemperaturaService.ultimocicloms = SystemClock.elapsedRealtime() - 35_000
        // With the default interval, a cycle 35_000 ms old still counts as alive, but one 35_001
        // ms old does not.
        assertEquals(2, rispostefnz())
        TemperaturaService.ultimocicloms = SystemClock.elapsedRealtime() - 35_001
        assertEquals(2, rispostefnz())
        TemperaturaService.intervallocicloms = 20_000
        TemperaturaService.ultimocicloms = SystemClock.elapsedRealtime() - 60_000
        // With intervallocicloms at 20_000, the age limit becomes 60_000 ms.
        assertEquals(3, rispostefnz())
        TemperaturaService.ultimocicloms = SystemClock.elapsedRealtime() - 60_001
        assertEquals(3, rispostefnz())
    }

    @Test
    fun registrazione_rinunciadopoottotentativi() {
        serviziofnz()
        val ciclo = shadowOf(SegnaleRiapertura.handler!!.looper)
        // Idling both loopers through 600 s must send only 8 AZIONE_PRESENZA_ATTIVA broadcasts.
        repeat(60) { ciclo.idle(); idlefnz(10) }
        ciclo.idle()
        val presenze = shadowOf(app).broadcastIntents.filter { it.action == "it.dortalin.AZIONE_PRESENZA_ATTIVA" }
        assertEquals(8, presenze.size)
        assertEquals("it.dortalin.gestoreapp", presenze[0].`package`)
        assertEquals(TemperaturaService::class.java.name, presenze[0].getStringExtra("classe_servizio"))
    }

    @Test
    fun diagnosi_chiusuraanomalaenormale() {
        attivalogfnz()
        serviziofnz()
        val secondo = serviziofnz()
        // Starting a second instance while the first is still alive logs the previous shutdown as
        // ANOMALA, and after destroy() it logs normale.
        logfnz("chiusura_precedente=ANOMALA")
        secondo.destroy()
        serviziofnz()
        logfnz("chiusura_precedente=normale")
    }

    @Test
    fun impostazioni_ilservizioapplicaecarica() {
        batteriafnz(470)
        val servizio = serviziofnz()
        // ushr 24 takes the alpha byte of the last overlay window's background colour.
        fun alfafnz() = (finestreoverlayfnz().last().background as ColorDrawable).color ushr 24
        assertEquals(0x40, alfafnz())
        ImpostazioniUtente.salvafnz(app, 20f, OverlayView.coloreverde, OverlayView.coloregiallo, OverlayView.colorerosso,
            OverlayView.colorebordo, 0xFF, 40f, 45f, 60f, 80f)
        // The service applies saved settings only after the ACTION_IMPOSTAZIONI_AGGIORNATE
        // broadcast.
        app.sendBroadcast(Intent(TemperaturaService.ACTION_IMPOSTAZIONI_AGGIORNATE).setPackage(app.packageName)); idlefnz()
        assertEquals(0xFF, alfafnz())
        servizio.destroy()
        // processo nuovo: l'overlay riparte dai valori di fabbrica, il servizio carica i salvati
        OverlayView.alphasfondooverlay = 0x40
        serviziofnz()
        assertEquals(0xFF, alfafnz())
    }
}
