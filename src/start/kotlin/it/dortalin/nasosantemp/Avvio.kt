package it.dortalin.nasosantemp

import android.app.Activity
import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/* Avvio dell'app sotto Robolectric, che qui fa da telefono: Robolectric crea l'Application del
   manifest, poi parte l'activity dell'intento di avvio del manifest, come dal launcher.
   Stampa ciò che l'utente vede: il titolo e il dialog aperto. */
@RunWith(RobolectricTestRunner::class)
class Avvio {
    @Test
    fun avviafnz() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val intento = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intento.component!!.className) as Class<Activity>
        // setup() runs create, start and resume and makes the activity visible.
        val attivita = Robolectric.buildActivity(classe, intento).setup().get()
        println("Titolo: ${attivita.title}")
        // Nothing is printed for dialogs when none has been shown.
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: ${shadowOf(it).title}\n  ${shadowOf(it).message}\n  [${it.getButton(AlertDialog.BUTTON_POSITIVE).text}]")
        }
    }
}
