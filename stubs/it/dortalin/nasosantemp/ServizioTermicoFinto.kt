package it.dortalin.nasosantemp

import android.content.Context
import android.os.HardwarePropertiesManager

/* STAND-IN del servizio termico del telefono (HardwarePropertiesManager, "hardware_properties"),
   che sotto Robolectric manca. Dà a LetturaCPU le temperature della CPU (attuale, throttling,
   spegnimento) che il chiamante imposta; si registra con
   shadowOf(application).setSystemService("hardware_properties", ...). */
class ServizioTermicoFinto(contesto: Context) : HardwarePropertiesManager(contesto, null) {
    var corrente = floatArrayOf()
    var throttling = floatArrayOf()
    var spegnimento = floatArrayOf()

    /**
     * Only CPU values are returned; the hardware answers other types too.
     */
    override fun getDeviceTemperatures(tipo: Int, sorgente: Int): FloatArray = when {
        tipo != DEVICE_TEMPERATURE_CPU -> floatArrayOf()
        sorgente == TEMPERATURE_CURRENT -> corrente
        sorgente == TEMPERATURE_THROTTLING -> throttling
        sorgente == TEMPERATURE_SHUTDOWN -> spegnimento
        else -> floatArrayOf()
    }
}
