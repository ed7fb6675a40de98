/*
 * Runs one Robolectric test per app feature: the startup title, the permission path up to the
 * service start, start after boot, overlay temperatures, notification actions, saving settings,
 * permission rows, log export, and the broadcast exchange with the manager app. Each test drives
 * activities, services and broadcasts through the BaseProva helpers, which reset shared state
 * before it runs. It then asserts on dialogs, started intents, preferences, overlay text or log
 * contents. Virtual time advances through idlefnz. Where its broadcasts matter, the
 * SegnaleRiapertura handler's looper is idled separately.
 */
package it.dortalin.nasosantemp

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

/* Una prova per ciascun lavoro dell'app. */
@RunWith(RobolectricTestRunner::class)
class LavoriTest : BaseProva() {

    @Test
    fun avvioconnomeeversione() {
        // setup runs create, start and resume, so onCreate has already set the title.
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(app is DortaLinTempApplication)
        assertEquals("NasoSanTemp 1.0", attivita.title.toString())
    }

    @Test
    fun percorsopermessifinoalservizio() {
        // After setup the first permission dialog is already showing.
        val controllore = Robolectric.buildActivity(MainActivity::class.java).setup()
        val attivita = controllore.get()
        fun titolofnz() = shadowOf(finestrafnz()).title.toString()
        // Checks which system screen was opened, then uses pause and resume to act as the user
        // coming back.
        fun ritornofnz(azione: String) {
            assertEquals(azione, shadowOf(attivita).nextStartedActivity.action)
            controllore.pause().resume(); idlefnz()
        }
        assertEquals(app.getString(R.string.perm_overlay_titolo), titolofnz())
        premifnz(finestrafnz())
        ritornofnz(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // Overlay is still denied after the first visit, so the same step returns with the error
        // title.
        assertEquals(app.getString(R.string.perm_overlay_errore_titolo), titolofnz())
        ShadowSettings.setCanDrawOverlays(true)
        premifnz(finestrafnz())
        ritornofnz(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        assertEquals(app.getString(R.string.perm_notifiche_titolo), titolofnz())
        premifnz(finestrafnz())
        assertEquals(GestionePermessi.glorichiestanotifiche, shadowOf(attivita).lastRequestedPermission.requestCode)
        // A denial still moves on: the step is marked as asked, and the result callback resumes
        // the path.
        attivita.onRequestPermissionsResult(GestionePermessi.glorichiestanotifiche,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.perm_batteria_titolo), titolofnz())
        premifnz(finestrafnz())
        ritornofnz(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // Battery exemption is still missing, but a need asked once is skipped.
        assertEquals(app.getString(R.string.perm_avvio_titolo), titolofnz())
        premifnz(finestrafnz())
        // No service yet, because the path is waiting for the autostart confirmation.
        assertNull(shadowOf(app).nextStartedService)
        ritornofnz(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Coming back from app details shows the confirmation. Pressing yes saves it and continues
        // to the service start.
        assertEquals(app.getString(R.string.perm_avvio_conferma_messaggio), shadowOf(finestrafnz()).message.toString())
        premifnz(finestrafnz())
        assertTrue(GestionePermessi.avvioconfermatofnz(app))
        val servizio = shadowOf(app).nextStartedService
        assertEquals(TemperaturaService::class.java.name, servizio.component!!.className)
        assertEquals("apertura_app (MainActivity)", servizio.getStringExtra(DiagnosiTemp.extraorigine))
        // A further resume neither reopens a dialog nor starts a second service, because the path
        // records that it started one.
        controllore.pause().resume(); idlefnz()
        assertNull(finestrafnz())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tuttoconcessonessundialog() {
        // With all four needs met before launch, the path starts the service without any dialog.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        GestionePermessi.salvaavvioautomaticoconfermatofnz(app, true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(finestrafnz())
        assertEquals(TemperaturaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun avviodaboot() {
        // Boot completion alone starts the service, tagged with its origin.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idlefnz()
        val servizio = shadowOf(app).nextStartedService
        assertEquals(TemperaturaService::class.java.name, servizio.component!!.className)
        assertEquals("boot_telefono (BOOT_COMPLETED)", servizio.getStringExtra(DiagnosiTemp.extraorigine))
    }

    @Test
    fun overlaytemperature() {
        // With CPU at 85 and battery at 47°C, the first cycle shows the overlay line.
        val termico = termicofnz(85f)
        batteriafnz(470)
        serviziofnz()
        assertEquals("api24", LetturaCPU.metodocpu)
        assertEquals("Temp.  Batt. 47°C -  CPU 85°C -", overlayfnz())
        // Cooler readings plus 10 s, one cycle at the interval set in azzerafnz, remove the
        // overlay window.
        batteriafnz(300); termico.corrente = floatArrayOf(50f)
        idlefnz(10)
        assertNull(overlayfnz())
    }

    @Test
    fun comandinotifica() {
        // At 30°C the overlay stays hidden until a notification action forces it.
        batteriafnz(300)
        val servizio = serviziofnz().get()
        assertNull(overlayfnz())
        val azioni = shadowOf(servizio).lastForegroundNotification.actions
        // Reads labels from the notification currently posted, so it sees the relabelling after
        // each action.
        fun etichettafnz(i: Int) = app.getSystemService(NotificationManager::class.java).activeNotifications[0].notification.actions[i].title.toString()
        // Action 0 shows the overlay and switches its label to the off text. Action 1 hides it and
        // relabels to resume, and pressing it again restores it. Action 2 opens
        // SchermataImpostazioni.
        azioni[0].actionIntent.send(); idlefnz()
        assertEquals("Temp.  Batt. 30°C -", overlayfnz())
        assertEquals(app.getString(R.string.notifica_test_disattiva), etichettafnz(0))
        azioni[1].actionIntent.send(); idlefnz()
        assertNull(overlayfnz())
        assertEquals(app.getString(R.string.notifica_sospendi_riattiva), etichettafnz(1))
        azioni[1].actionIntent.send(); idlefnz()
        assertEquals("Temp.  Batt. 30°C -", overlayfnz())
        azioni[2].actionIntent.send(); idlefnz()
        assertEquals(SchermataImpostazioni::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun impostazionisalvate() {
        val attivita = Robolectric.buildActivity(SchermataImpostazioni::class.java).setup().get()
        val radice = attivita.window.decorView
        listOf(R.string.imp_gruppo_testo_colori, R.string.imp_gruppo_soglie, R.string.imp_gruppo_permessi)
            .forEach { testofnz(radice, "> " + app.getString(it)) }
        // The label's parent holds the swatch row at child 1. Clicking its child 1 picks
        // palettagiallo[1].
        val rigagialla = (testofnz(radice, app.getString(R.string.imp_colore_giallo)).parent as ViewGroup).getChildAt(1) as ViewGroup
        rigagialla.getChildAt(1).performClick()
        val campi = vistefnz(radice).filterIsInstance<EditText>()
        // EditTexts come in build order: battery yellow, then battery red. The asserts below
        // expect a red of 45 under a yellow of 50 to be saved as 51, with a toast.
        campi[0].setText("50"); campi[1].setText("45")
        testofnz(radice, app.getString(R.string.imp_salva)).performClick()
        val preferenze = app.getSharedPreferences(glonomeprefscondiviso, 0)
        assertEquals(Colori.palettagiallo[1], preferenze.getInt("coloregiallo", 0))
        assertEquals(51f, preferenze.getFloat("sogliarossabatteria", 0f))
        assertEquals(app.getString(R.string.imp_soglia_corretta), ShadowToast.getTextOfLatestToast())
        // Saving broadcasts the update to the service and closes the screen.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == TemperaturaService.ACTION_IMPOSTAZIONI_AGGIORNATE })
        assertTrue(attivita.isFinishing)
    }

    @Test
    fun righepermessi() {
        // Only overlay is granted, so its row is ok, notifications show an error and the
        // unconfirmed autostart shows attention.
        ShadowSettings.setCanDrawOverlays(true)
        val controllore = Robolectric.buildActivity(SchermataImpostazioni::class.java).setup()
        val attivita = controllore.get()
        // The label's grandparent is the whole row. coloreriga reads the fill colour of its first
        // child.
        fun rigafnz(etichetta: Int) = testofnz(attivita.window.decorView, app.getString(etichetta)).parent.parent as ViewGroup
        assertEquals(Colori.statook, coloreriga(rigafnz(R.string.imp_perm_overlay)))
        assertEquals(Colori.statoerrore, coloreriga(rigafnz(R.string.imp_perm_notifiche)))
        assertEquals(Colori.attenzione, coloreriga(rigafnz(R.string.imp_perm_avvio)))
        rigafnz(R.string.imp_perm_batteria).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(attivita).nextStartedActivity.action)
        rigafnz(R.string.imp_perm_avvio).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(attivita).nextStartedActivity.action)
        // Resume shows the confirmation. Yes saves it, and the rebuilt row turns ok with the
        // confirmed note.
        controllore.pause().resume(); idlefnz()
        premifnz(finestrafnz())
        assertTrue(GestionePermessi.avvioconfermatofnz(app))
        assertEquals(Colori.statook, coloreriga(rigafnz(R.string.imp_perm_avvio)))
        testofnz(attivita.window.decorView, app.getString(R.string.imp_perm_avvio_nota_confermato))
    }

    @Test
    fun logattivatoesalvatoincartella() {
        val attivita = Robolectric.buildActivity(SchermataImpostazioni::class.java).setup().get()
        // The footer is the parent of the credit text. A first long press turns the log on, and a
        // second opens the log dialog.
        val piede = testofnz(attivita.window.decorView, app.getString(R.string.imp_credito, "1.0")).parent as View
        pressionelungafnz(piede)
        assertTrue(GestoreLog.attivofnz())
        logfnz("attivazione")
        pressionelungafnz(piede)
        testofnz(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.log_salva_cartella)).performClick()
        val richiesta = shadowOf(attivita).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, richiesta.action)
        // A fake documents provider backs the tree URI, so the result copies the log into its
        // Download folder, removes the file in filesDir and leaves logging on.
        Robolectric.setupContentProvider(ArchivioDocumentiFinto::class.java, ArchivioDocumentiFinto.autorita)
        val cartella = File(ArchivioDocumentiFinto.cartellafnz(app), "Download").apply { mkdirs() }
        val albero = DocumentsContract.buildTreeDocumentUri(ArchivioDocumentiFinto.autorita, "Download")
        shadowOf(attivita).receiveResult(richiesta, Activity.RESULT_OK, Intent().setData(albero))
        assertTrue(File(cartella, GestoreLog.glonomefile).readText().contains("\"azione\":\"attivazione\""))
        assertFalse(File(app.filesDir, GestoreLog.glonomefile).exists())
        assertTrue(GestoreLog.attivofnz())
    }

    @Test
    fun diagnosiservizio() {
        attivalogfnz()
        val servizio = serviziofnz("prova")
        logfnz("primo avvio con log attivo")
        logfnz("origine=prova startId=1")
        // The handler runs on its own looper, which is idled after each broadcast so the reply is
        // handled.
        app.sendBroadcast(Intent("it.dortalin.AZIONE_CI_SEI")); shadowOf(SegnaleRiapertura.handler!!.looper).idle()
        // Fifteen minutes of virtual time between the two calls gives the 900 s gap in the summary
        // line.
        idlefnz(15 * 60)
        app.sendBroadcast(Intent("it.dortalin.AZIONE_CI_SEI")); shadowOf(SegnaleRiapertura.handler!!.looper).idle()
        logfnz("ricevuti=2 risposti=2 errori_invio=0 cicli_fermi=0 pausa_max_tra_cisei=900 s")
        // Destroying the service writes the closing detail to the log.
        servizio.destroy()
        logfnz("chiusura_dettaglio")
    }

    @Test
    fun collegamentogestoreapp() {
        serviziofnz()
        val ciclo = shadowOf(SegnaleRiapertura.handler!!.looper)
        // Idles the handler looper before counting, so queued broadcasts have been sent.
        fun contafnz(azione: String): Int { ciclo.idle(); return shadowOf(app).broadcastIntents.count { it.action == azione } }
        // One presence broadcast goes out at start and another after 5 s. After the registration
        // reply, 600 more seconds add none.
        assertEquals(1, contafnz("it.dortalin.AZIONE_PRESENZA_ATTIVA"))
        idlefnz(5)
        assertEquals(2, contafnz("it.dortalin.AZIONE_PRESENZA_ATTIVA"))
        app.sendBroadcast(Intent("it.dortalin.AZIONE_REGISTRATO"))
        ciclo.idle(); idlefnz(600)
        assertEquals(2, contafnz("it.dortalin.AZIONE_PRESENZA_ATTIVA"))
        // The CI_SEI broadcast gets one CI_SONO reply, addressed only to the manager's package.
        app.sendBroadcast(Intent("it.dortalin.AZIONE_CI_SEI"))
        assertEquals(1, contafnz("it.dortalin.AZIONE_CI_SONO"))
        assertEquals("it.dortalin.gestoreapp", shadowOf(app).broadcastIntents.last().`package`)
    }

    /**
     * Reads the solid colour of the row's first child, its status marker.
     */
    private fun coloreriga(riga: ViewGroup) =
        (riga.getChildAt(0).background as android.graphics.drawable.GradientDrawable).color!!.defaultColor

    private fun pressionelungafnz(vista: View) {
        // Sends down, advances 5 s of virtual time so the long-press timeout fires, then sends up.
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idlefnz(5)
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }
}
