/*
 * Shared base for the Robolectric tests. Before each test it stops and clears the app's singleton
 * state. It also provides helpers to run the main looper, press dialog buttons, search the view
 * tree, feed battery and thermal readings, start the service and wait for log text. Subclasses
 * chain these helpers and idle the looper after each action, so posted work has run before they
 * assert.
 */
package it.dortalin.nasosantemp

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/* Aiuti comuni delle prove. Gli object dell'app vivono da una prova all'altra nello stesso
   processo: prima di ogni prova tornano come in un processo nuovo. */
abstract class BaseProva {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun azzerafnz() {
        // Reset order: the signal handler stops, the overlay window is removed and preferences are
        // reset. Then the service's static fields get their starting values, including a 10 s
        // cycle.
        SegnaleRiapertura.fermafnz()
        OverlayView.rimuovifnz(app)
        ImpostazioniUtente.ripristinafnz(app)
        TemperaturaService.inesecuzione = false
        TemperaturaService.ultimocicloms = 0L
        TemperaturaService.intervallocicloms = 10_000L
    }

    /**
     * Advances the main looper's virtual clock by the given seconds. With 0 it only runs tasks
     * that are already due.
     */
    fun idlefnz(secondi: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondi))

    fun finestrafnz(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun premifnz(finestra: AlertDialog?, pulsante: Int = AlertDialog.BUTTON_POSITIVE) {
        // Idles after the click so work posted by the button handler runs. A null dialog throws.
        finestra!!.getButton(pulsante).performClick(); idlefnz()
    }

    /**
     * Pre-order walk: the root comes first, then each child subtree in index order.
     */
    fun vistefnz(radice: View): List<View> =
        listOf(radice) + if (radice is ViewGroup) (0 until radice.childCount).flatMap { vistefnz(radice.getChildAt(it)) } else emptyList()

    /**
     * Matches the whole text exactly and throws if no TextView has it.
     */
    fun testofnz(radice: View, testo: String): TextView =
        vistefnz(radice).filterIsInstance<TextView>().first { it.text.toString() == testo }

    /**
     * The extra is in tenths of a degree, so 470 shows as 47°C. A sticky broadcast stays available
     * to receivers registered afterwards.
     */
    fun batteriafnz(decimi: Int) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, decimi))
    }

    // Servizio creato e avviato come fa Android, primo ciclo di lettura compreso
    fun serviziofnz(origine: String? = null): ServiceController<TemperaturaService> {
        val intento = Intent(app, TemperaturaService::class.java)
        origine?.let { intento.putExtra(DiagnosiTemp.extraorigine, it) }
        // startCommand passes flags 0 and startId 1, then an idle lets the first read cycle run.
        return Robolectric.buildService(TemperaturaService::class.java, intento).create().startCommand(0, 1).also { idlefnz() }
    }

    fun termicofnz(vararg corrente: Float) = ServizioTermicoFinto(app).also {
        it.corrente = corrente
        // Registered under the system service name, so lookups for hardware properties return the
        // fake.
        shadowOf(app).setSystemService("hardware_properties", it)
    }

    fun finestreoverlayfnz(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    // Testo della riga overlay, null se la finestra non c'è
    fun overlayfnz(): String? =
        finestreoverlayfnz().flatMap { vistefnz(it) }.filterIsInstance<TextView>().lastOrNull()?.text?.toString()

    // Il log si scrive su un altro thread: si attende che contenga il testo
    fun logfnz(testo: String): String {
        val file = File(app.filesDir, GestoreLog.glonomefile)
        // Polls up to 500 times at 10 ms intervals, about 5 s in all, before failing.
        repeat(500) {
            if (file.exists() && file.readText().contains(testo)) return file.readText()
            Thread.sleep(10)
        }
        throw AssertionError("nel log manca: $testo")
    }

    fun attivalogfnz() {
        // commit writes synchronously, so the flag is stored before inizializzafnz reads the
        // preferences.
        app.getSharedPreferences(glonomeprefscondiviso, 0).edit().putBoolean("log_attivo", true).commit()
        GestoreLog.inizializzafnz(app)
    }
}
