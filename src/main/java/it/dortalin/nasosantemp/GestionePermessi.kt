package it.dortalin.nasosantemp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * GestionePermessi — percorso dei permessi all'apertura dell'app.
 * Un bisogno alla volta, ciascuno mostrato solo finché manca: sovrapposizione, notifiche,
 * ottimizzazione batteria, avvio automatico. A percorso finito avvia TemperaturaService.
 * Le stesse verifiche servono alle righe permesso della schermata impostazioni.
 */
object GestionePermessi {

    /**
     * This code must come back in the permission result; other codes are ignored.
     */
    const val glorichiestanotifiche = 1001

    /**
     * Stored in the shared preferences file glonomeprefscondiviso.
     */
    private const val glochiaveavvioconfermato = "avvio_automatico_confermato"

    // Stato del percorso in corso: ricomincia a ogni verificapermessifnz
    private var glooverlaychiesto = false
    private var glonotifichechieste = false
    private var globatteriachiesta = false
    private var gloavviochiesto = false
    private var gloattesaconfermaavvio = false
    private var gloservizioavviato = false
    private var glofinestra: AlertDialog? = null

    fun verificapermessifnz(activity: Activity) {
        glooverlaychiesto = false; glonotifichechieste = false; globatteriachiesta = false
        gloavviochiesto = false; gloattesaconfermaavvio = false; gloservizioavviato = false
        // Clearing the reference does not dismiss a dialog that is still showing.
        glofinestra = null
        proseguifnz(activity)
    }

    // A ogni ritorno in primo piano il percorso riprende da dove era arrivato
    fun riverificafnz(activity: Activity) = proseguifnz(activity)

    // Concessa o negata, la risposta alle notifiche fa proseguire il percorso
    fun risultatorichiestanotificafnz(activity: Activity, codicerichiesta: Int) {
        // The path continues whether the permission was granted or denied, because the asked flag
        // is already set.
        if (codicerichiesta == glorichiestanotifiche) proseguifnz(activity)
    }

    fun salvaavvioautomaticoconfermatofnz(contesto: Context, valore: Boolean) {
        // apply() writes in the background; reads in the same process already see the new value.
        prefsfnz(contesto).edit().putBoolean(glochiaveavvioconfermato, valore).apply()
    }

    // Conferma dell'avvio automatico al ritorno dalle impostazioni dell'app: "sì" la salva,
    // poi dopofnz riceve la risposta
    fun finestraconfermaavviofnz(activity: Activity, dopofnz: (Boolean) -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.perm_avvio_conferma_titolo)
            .setMessage(R.string.perm_avvio_conferma_messaggio)
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                salvaavvioautomaticoconfermatofnz(activity, true); dopofnz(true)
            }
            .setNegativeButton(android.R.string.no) { _, _ -> dopofnz(false) }
            .show()

    /**
     * This check has no asked flag, so the dialog returns on every resume until granted. From the
     * second time on it uses the error texts.
     */
    fun overlayconcessofnz(contesto: Context): Boolean = Settings.canDrawOverlays(contesto)

    /**
     * Before API 33 (TIRAMISU) there is no POST_NOTIFICATIONS permission, so it counts as granted.
     */
    fun notificheconcessefnz(contesto: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            contesto.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun batteriaesclusafnz(contesto: Context): Boolean =
        (contesto.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(contesto.packageName)

    // Nessuna API legge l'avvio automatico: vale la conferma dell'utente
    fun avvioconfermatofnz(contesto: Context): Boolean = prefsfnz(contesto).getBoolean(glochiaveavvioconfermato, false)

    // Schermata di sistema dell'azione data, per questa app
    fun schermatasistemafnz(contesto: Context, azione: String): Intent =
        Intent(azione, Uri.parse("package:${contesto.packageName}")).putExtra(Settings.EXTRA_APP_PACKAGE, contesto.packageName)

    /**
     * Branch order is the order of the path. Each call shows at most one dialog or starts the
     * service.
     */
    private fun proseguifnz(activity: Activity) {
        // Nessun secondo dialog sopra uno già aperto
        if (glofinestra?.isShowing == true) return
        if (!overlayconcessofnz(activity)) {
            // Senza sovrapposizione il percorso non va oltre: l'overlay è lo scopo dell'app
            finestrafnz(activity,
                if (glooverlaychiesto) R.string.perm_overlay_errore_titolo else R.string.perm_overlay_titolo,
                if (glooverlaychiesto) R.string.perm_overlay_errore_desc else R.string.perm_overlay_desc) {
                glooverlaychiesto = true
                activity.startActivity(schermatasistemafnz(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            }
        } else if (!glonotifichechieste && !notificheconcessefnz(activity)) {
            finestrafnz(activity, R.string.perm_notifiche_titolo, R.string.perm_notifiche_desc) {
                // Set before asking, so a denial does not make the path ask again.
                glonotifichechieste = true
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), glorichiestanotifiche)
            }
        } else if (!globatteriachiesta && !batteriaesclusafnz(activity)) {
            finestrafnz(activity, R.string.perm_batteria_titolo, R.string.perm_batteria_desc) {
                // Set before leaving, so a refusal in the system screen is not asked again in this
                // path.
                globatteriachiesta = true
                activity.startActivity(schermatasistemafnz(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
            }
        } else if (gloattesaconfermaavvio) {
            // Di ritorno dalle impostazioni dell'app: l'utente conferma l'avvio automatico
            gloattesaconfermaavvio = false
            // Stored so resumes while the dialog is open stop at the isShowing check. Either
            // answer continues the path.
            glofinestra = finestraconfermaavviofnz(activity) { glofinestra = null; proseguifnz(activity) }
        } else if (!gloavviochiesto && !avvioconfermatofnz(activity)) {
            finestrafnz(activity, R.string.perm_avvio_titolo, R.string.perm_avvio_desc) {
                // Both flags are set, so on return the confirmation branch comes before the
                // autostart branch.
                gloavviochiesto = true; gloattesaconfermaavvio = true
                activity.startActivity(schermatasistemafnz(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
            }
        } else if (!gloservizioavviato) {
            // Percorso finito: il servizio parte una volta sola per percorso
            gloservizioavviato = true
            // Only this branch starts the service; the flag keeps later resumes from starting it
            // again.
            activity.startForegroundService(Intent(activity, TemperaturaService::class.java)
                .putExtra(DiagnosiTemp.extraorigine, "apertura_app (MainActivity)"))
        }
    }

    private fun finestrafnz(activity: Activity, titolo: Int, testo: Int, azionefnz: () -> Unit) {
        // Not cancelable, so only the button closes it. The reference stays, but isShowing becomes
        // false.
        glofinestra = AlertDialog.Builder(activity)
            .setTitle(titolo)
            .setMessage(testo)
            .setCancelable(false)
            .setPositiveButton(R.string.perm_continua) { _, _ -> azionefnz() }
            .show()
    }

    private fun prefsfnz(contesto: Context) = contesto.getSharedPreferences(glonomeprefscondiviso, Context.MODE_PRIVATE)
}
