package it.dortalin.nasosantemp

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

// Schermata impostazioni: dimensione testo, opacità sfondo, colori e
// soglie giallo/rosso per batteria e CPU. Un singolo pulsante Salva
// persiste sia le soglie sia l'aspetto.

class SchermataImpostazioni : AppCompatActivity() {

    // Colori scelti in sessione. Inizializzati in onCreate ai valori
    // attuali di OverlayView; il pulsante Salva li persiste insieme al
    // resto.
    var coloreverdescelto = 0
    var coloregialloscelto = 0
    var colorerossoscelto = 0
    var colorebordoscelto = 0

    // Callback per ricostruire i controlli di permesso a schermo.
    // Viene invocato in onResume() ad ogni ritorno in primo piano.
    var aggiornapermessifnz: (() -> Unit)? = null

    // True quando il dialog di conferma dell'avvio automatico deve
    // essere mostrato al prossimo onResume().
    var attesaconfermaavvioautomatico: Boolean = false

    override fun onCreate(statobundle: Bundle?) {
        super.onCreate(statobundle)
        title = getString(R.string.impostazioni_titolo)
        GestoreLog.inizializzafnz(this)
        // Precarica i colori correnti nelle variabili di sessione.
        coloreverdescelto = OverlayView.coloreverde
        coloregialloscelto = OverlayView.coloregiallo
        colorerossoscelto = OverlayView.colorerosso
        colorebordoscelto = OverlayView.colorebordo
        CostruttoreInterfacciaImpostazioni.costruiscifnz(this)
    }

    // Aggiorna lo stato dei permessi a schermo ad ogni ritorno in primo
    // piano. Se è in attesa la conferma dell'avvio automatico, mostra
    // prima il dialog di conferma.
    override fun onResume() {
        super.onResume()
        if (attesaconfermaavvioautomatico) {
            // Cleared before the dialog is built so a later resume cannot show the confirmation a
            // second time.
            attesaconfermaavvioautomatico = false
            GestionePermessi.finestraconfermaavviofnz(this) { confermato ->
                // The permission controls are refreshed only on "yes"; "no" leaves them as
                // they were.
                if (confermato) aggiornapermessifnz?.invoke()
            }
        } else {
            aggiornapermessifnz?.invoke()
        }
    }

    // Passa al gestore log il risultato del selettore di cartella.
    override fun onActivityResult(codicerichiesta: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codicerichiesta, esito, dati)
        GestoreLog.risultatocartellafnz(this, codicerichiesta, esito, dati)
    }

    // Legge un campo come float (accetta la virgola come separatore
    // decimale); fallback a valoredefault se non è un numero.
    fun leggifloatfnz(campo: EditText, valoredefault: Float): Float {
        // Only the comma is replaced, so "1,5" reads as 1.5; an empty or non-numeric field falls
        // back to the current threshold rather than failing.
        val testo = campo.text.toString().replace(",", ".")
        return testo.toFloatOrNull() ?: valoredefault
    }

    // Salva soglie, dimensione testo, opacità e colori, avvisa il
    // servizio e chiude. La soglia rossa viene corretta se <= gialla.
    fun salvaimpostazionifnz(
        dimensionetesto: Float,
        opacitapercento: Int,
        campogiallobatteria: EditText,
        camporossobatteria: EditText,
        campogiallocpu: EditText,
        camporossocpu: EditText
    ) {
        var gialloB = leggifloatfnz(campogiallobatteria, OverlayView.sogliagiallobatteria)
        var rossoB = leggifloatfnz(camporossobatteria, OverlayView.sogliarossabatteria)
        var gialloc = leggifloatfnz(campogiallocpu, OverlayView.sogliagiallocpu)
        var rossoc = leggifloatfnz(camporossocpu, OverlayView.sogliarossacpu)

        // rammento se c'è stata la correzione di almeno uno dei campi
        val correzione = rossoB <= gialloB || rossoc <= gialloc
        // If the typed red threshold is at or below yellow it becomes yellow plus one, e.g. yellow
        // 40 and red 35 give red 41, so red always stays strictly above yellow.
        if (rossoB <= gialloB) rossoB = gialloB + 1f
        if (rossoc <= gialloc) rossoc = gialloc + 1f
        // %→alfa: 255 = opaco, 0 = trasparente.
        val alfa = (opacitapercento * 255f / 100f).toInt().coerceIn(0, 255)
        ImpostazioniUtente.salvafnz(
            applicationContext, dimensionetesto,
            coloreverdescelto, coloregialloscelto, colorerossoscelto, colorebordoscelto,
            alfa, gialloB, rossoB, gialloc, rossoc
        )
        // The broadcast goes out after the save so a receiver reading the stored settings sees the
        // new values.
        notificaimpostazioniaggiornatefnz()
        Toast.makeText(
            this,
            if (correzione) R.string.imp_soglia_corretta else R.string.imp_salvato,
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    // Ripristina le impostazioni di fabbrica, avvisa il servizio e resta
    // nella schermata aggiornata con i nuovi valori.
    fun ripristinafnz() {
        ImpostazioniUtente.ripristinafnz(applicationContext)
        notificaimpostazioniaggiornatefnz()
        Toast.makeText(this, R.string.imp_ripristinato, Toast.LENGTH_SHORT).show()
        // riallinea i colori di sessione ai nuovi default e ricostruisci
        // la schermata. onResume ricostruirà i controlli permesso.
        coloreverdescelto  = OverlayView.coloreverde
        coloregialloscelto = OverlayView.coloregiallo
        colorerossoscelto  = OverlayView.colorerosso
        colorebordoscelto  = OverlayView.colorebordo
        CostruttoreInterfacciaImpostazioni.costruiscifnz(this)
    }

    // Avvisa che le impostazioni sono cambiate, con un broadcast
    // limitato al nostro package.
    private fun notificaimpostazioniaggiornatefnz() {
        // Setting the package keeps the broadcast inside this app.
        sendBroadcast(
            Intent(TemperaturaService.ACTION_IMPOSTAZIONI_AGGIORNATE)
                .setPackage(packageName)
        )
    }
}
