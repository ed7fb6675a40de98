package it.dortalin.nasosantemp

import android.app.Application

/*
   DortaLinTempApplication.
   Punto di ingresso dell'app: viene creata prima di qualsiasi Activity o Service.
   Inizializza GestoreLog prima che qualsiasi altra classe tenti di scrivere un log.
*/

class DortaLinTempApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before any Activity or Service starts, so later log writes find GestoreLog ready.
        GestoreLog.inizializzafnz(this)
    }
}
