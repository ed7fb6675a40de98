package it.dortalin.nasosantemp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * MainActivity — schermata iniziale dell'app.
 * Imposta il titolo con nome e versione e avvia la verifica dei permessi.
 * Nessun menu → nessun tasto Hamburger.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The bundle name differs from the framework's, but the saved state is still passed straight
     * to the superclass.
     */
    override fun onCreate(statobundle: Bundle?) {
        super.onCreate(statobundle)

        // Legge la versione dell'app
        val versione = leggiversionefnz(this)

        // Titolo: nome dell'app + versione
        title = "${getString(R.string.nome_app)} $versione"

        // Avvia la verifica dei permessi obbligatori all'apertura dell'app
        GestionePermessi.verificapermessifnz(this)
    }

    /**
     * Ri-verifica i permessi ogni volta che l'Activity torna in primo piano.
     */
    override fun onResume() {
        super.onResume()
        // The check runs again on every return to the foreground, in case permissions changed
        // while the app was in the background.
        GestionePermessi.riverificafnz(this)
    }

    /**
     * Passa il risultato della richiesta permessi a GestionePermessi.
     */
    override fun onRequestPermissionsResult(
        codicerichiesta: Int,
        permessi: Array<out String>,
        risultati: IntArray
    ) {
        super.onRequestPermissionsResult(codicerichiesta, permessi, risultati)
        // Only the request code is passed on; handling of the results arrays is left to
        // GestionePermessi.
        GestionePermessi.risultatorichiestanotificafnz(this, codicerichiesta)
    }
}
