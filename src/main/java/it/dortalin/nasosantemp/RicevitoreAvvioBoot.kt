package it.dortalin.nasosantemp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// ==== AVVIO DA BOOT TELEFONO (BOOT_COMPLETED standard) ====
// BOOT_COMPLETED scatta → questo receiver attiva il servizio
// anche se l'app non e' stata aperta.
class RicevitoreAvvioBoot : BroadcastReceiver() {
    override fun onReceive(contesto: Context, intento: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intento?.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            val avvio = Intent(contesto, TemperaturaService::class.java).apply {
                // The extra records where the start came from, for diagnostics.
                putExtra(DiagnosiTemp.extraorigine, "boot_telefono (BOOT_COMPLETED)")
            }
            contesto.startForegroundService(avvio)
        } catch (e: Exception) {
            DiagnosiTemp.registrazionefnz(contesto, "avvio_da_boot", "errore", e.message ?: e.toString())
        }
    }
}
