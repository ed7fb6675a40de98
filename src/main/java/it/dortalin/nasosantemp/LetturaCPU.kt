package it.dortalin.nasosantemp

import android.content.Context
import android.os.HardwarePropertiesManager
import android.util.Log
import java.io.File

/**
 * LetturaCPU — motore di lettura temperatura CPU.
 * Tre livelli di fallback in ordine di priorità:
 *   1. API 24+    — HardwarePropertiesManager (Android 7.0+)
 *   2. Percorsi sysfs noti — /sys/class/thermal, /sys/devices/system/cpu, /sys/kernel/debug
 *   3. Scansione dinamica — esplora /sys/class/thermal/thermal_zoneN/ cercando zone CPU/SoC
 * Se nessun metodo funziona, metodocpu diventa "none".
 * Ogni tentativo (successo o fallimento) viene scritto in logcat e nel file di log.
 * Procedura responsabile log diagnostica: LetturaCPU.
 */
object LetturaCPU {

    // Metodo attivo determinato all'inizializzazione: "api24" | "sys" | "none"
    var metodocpu: String = "none"

    // Percorso sysfs attivo (usato solo se metodocpu == "sys")
    var percorsocpu: String? = null

    // Contesto statico per il tag diagnostica — impostato in inizializzafnz()
    var glocontestostatico: Context? = null

    // Percorsi sysfs da provare in ordine — i più comuni nei device Android
    private val glopercorsisys = listOf(
        "/sys/class/thermal/thermal_zone0/temp",
        "/sys/class/thermal/thermal_zone1/temp",
        "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
        "/sys/kernel/debug/tegra_thermal/temp",
        "/sys/class/hwmon/hwmon0/temp1_input",
        "/sys/class/power_supply/battery/temp"
    )

    // Tag dedicato per la scrittura diagnostica (logcat + file)
    private const val glotagdiagnostica = "DortaLinTempCPU"

    /**
     * inizializzafnz — determina il metodo di lettura.
     * Salva il contesto statico e tenta i 3 metodi in ordine, scrivendo l'esito.
     * true = metodo trovato | false = nessun metodo disponibile, opera in modalità "none".
     */
    fun inizializzafnz(contesto: Context): Boolean {
        // The application context is kept instead of the activity, so this object holding it does
        // not keep an activity alive; logging and later API reads depend on it.
        glocontestostatico = contesto.applicationContext

        // Tentativo 1 — API 24+
        if (provaapi24fnz(contesto)) {
            // Only one method is chosen, at initialisation; later reads never fall back to another
            // one if this one stops returning values.
            metodocpu = "api24"
            loggadiagnosticafnz("inizializzafnz", "esito_finale", "successo", "metodo=api24")
            return true
        }

        // Tentativo 2 — percorsi sysfs noti + scansione dinamica
        val percorsoTrovato = trovapercorsosysfnz()
        if (percorsoTrovato != null) {
            metodocpu = "sys"
            percorsocpu = percorsoTrovato
            loggadiagnosticafnz("inizializzafnz", "esito_finale", "successo", "metodo=sys percorso=$percorsoTrovato")
            return true
        }

        // Nessun metodo funziona
        metodocpu = "none"
        loggadiagnosticafnz("inizializzafnz", "esito_finale", "fallimento", "nessun metodo di lettura cpu disponibile su questo device")
        return false
    }

    /**
     * leggitemperaturacpufnz — legge la temperatura CPU col metodo attivo.
     * Non scrive nel log.
     * Restituisce null se il metodo è "none" o se la lettura fallisce.
     */
    fun leggitemperaturacpufnz(): Float? {
        // Any value other than "api24" or "sys" gives null, so external writes to metodocpu cannot
        // cause a read from an unchosen source.
        return when (metodocpu) {
            "api24" -> leggiapi24fnz()
            "sys"   -> leggisysfnz(percorsocpu)
            else    -> null
        }
    }

    // --- Metodo 1: HardwarePropertiesManager (API 24+) ---

    /**
     * provaapi24fnz — verifica che l'API sia disponibile e leggi un valore di prova.
     * Scrive nel log il risultato (disponibilità + valore letto o motivo del fallimento).
     */
    private fun provaapi24fnz(contesto: Context): Boolean {
        return try {
            val gestore = contesto.getSystemService("hardware_properties")
                as? HardwarePropertiesManager ?: run {
                loggadiagnosticafnz("provaapi24fnz", "tentativo_api24", "fallimento", "servizio HardwarePropertiesManager non disponibile")
                return false
            }
            val temperature = gestore.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_CURRENT
            )
            // A first value of -50 or lower counts as no real reading, so the probe fails and the
            // sysfs paths are tried instead.
            if (temperature.isNotEmpty() && temperature[0] > -50f) {
                // Thresholds are only copied into OverlayView once the current-temperature probe
                // succeeds; on the sysfs path OverlayView keeps its own defaults.
                sovrascrivisogliedevicefnz(gestore)
                loggadiagnosticafnz("provaapi24fnz", "tentativo_api24", "successo", "valore=${temperature[0]}")
                true
            } else {
                loggadiagnosticafnz("provaapi24fnz", "tentativo_api24", "fallimento", "array vuoto o valore non plausibile: ${temperature.contentToString()}")
                false
            }
        } catch (e: Exception) {
            loggadiagnosticafnz("provaapi24fnz", "tentativo_api24", "eccezione", "$e")
            false
        }
    }

    /**
     * sovrascrivisogliedevicefnz — usa API per leggere le soglie ufficiali del device,
     * sovrascrivendo i valori di default in OverlayView.
     */
    private fun sovrascrivisogliedevicefnz(gestore: HardwarePropertiesManager) {
        try {
            val sogliagiallo = gestore.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_THROTTLING
            )
            val sogliarossa = gestore.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_SHUTDOWN
            )
            // Each threshold is copied only when its array is non-empty, so one missing value does
            // not discard the other.
            if (sogliagiallo.isNotEmpty()) OverlayView.sogliagiallocpu = sogliagiallo[0]
            if (sogliarossa.isNotEmpty()) OverlayView.sogliarossacpu = sogliarossa[0]
        } catch (e: Exception) {
            // Se fallisce mantieni i default — non scrive nel log perché è un dettaglio interno
        }
    }

    private fun leggiapi24fnz(): Float? {
        return try {
            // This relies on the application context saved during initialisation; before
            // inizializzafnz runs it is null and the read returns null.
            val gestore = glocontestostatico
                ?.getSystemService("hardware_properties") as? HardwarePropertiesManager
                ?: return null
            val temperature = gestore.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_CURRENT
            )
            // Unlike the probe, routine reads apply no -50 plausibility check and return the first
            // value as is.
            if (temperature.isNotEmpty()) temperature[0] else null
        } catch (e: Exception) {
            null
        }
    }

    // --- Metodo 2: percorsi sysfs ---

    /**
     * trovapercorsosysfnz — prova ogni percorso sysfs finché uno non restituisce un valore leggibile.
     * Se i percorsi fissi falliscono, tenta la scansione dinamica di /sys/class/thermal/.
     * Scrive nel log l'esito di ogni percorso tentato.
     */
    private fun trovapercorsosysfnz(): String? {
        // Prima prova i percorsi fissi
        for (percorso in glopercorsisys) {
            // The fixed paths use the same scaling and 1–150 range as later reads, so a path is
            // kept only if it already gives a plausible value.
            val valore = leggisysfnz(percorso)
            if (valore != null) {
                loggadiagnosticafnz("trovapercorsosysfnz", "tentativo_percorso_fisso", "successo", "percorso=$percorso valore=$valore")
                return percorso
            }
            loggadiagnosticafnz("trovapercorsosysfnz", "tentativo_percorso_fisso", "fallimento", "percorso=$percorso illeggibile o fuori range")
        }
        // Fallback — scansione dinamica delle zone in /sys/class/thermal/
        return scansionadinamicasysfnz()
    }

    /**
     * scansionadinamicasysfnz — esplora /sys/class/thermal/thermal_zoneN/ e cerca
     * le zone con nome che contiene "cpu", "soc" o "apu", poi verifica se la lettura funziona.
     * Scrive nel log quante zone ha tentato e quale ha funzionato (o che nessuna ha funzionato).
     */
    private fun scansionadinamicasysfnz(): String? {
        try {
            val cartellaThermal = File("/sys/class/thermal")
            val zoneTrovate = cartellaThermal.listFiles { file ->
                file.name.startsWith("thermal_zone")
            } ?: run {
                loggadiagnosticafnz("scansionadinamicasysfnz", "elenco_zone_termiche", "fallimento", "impossibile elencare /sys/class/thermal (permesso negato o cartella assente)")
                return null
            }

            // Zones are sorted by name so the scan order is repeatable; as text, thermal_zone10
            // comes before thermal_zone2.
            for (zona in zoneTrovate.sortedBy { it.name }) {
                val fileNome = File(zona, "type")
                // A zone without a type file cannot be matched by name and is skipped without
                // logging.
                if (!fileNome.exists()) continue

                val nomeZona = try {
                    fileNome.readText().trim().lowercase()
                } catch (e: Exception) {
                    loggadiagnosticafnz("scansionadinamicasysfnz", "lettura_tipo_zona", "eccezione", "zona=${zona.name} errore=$e")
                    continue
                }

                // The match is a substring test on the lowercased type, so any type containing
                // cpu, soc or apu qualifies.
                if (nomeZona.contains("cpu") || nomeZona.contains("soc") || nomeZona.contains("apu")) {
                    val percorsoTemp = File(zona, "temp").absolutePath
                    // The first matching zone with a plausible reading wins; later zones are not
                    // checked.
                    if (leggisysfnz(percorsoTemp) != null) {
                        loggadiagnosticafnz("scansionadinamicasysfnz", "tentativo_zona_dinamica", "successo", "zona=${zona.name} tipo=$nomeZona percorso=$percorsoTemp")
                        return percorsoTemp
                    } else {
                        loggadiagnosticafnz("scansionadinamicasysfnz", "tentativo_zona_dinamica", "fallimento", "zona=${zona.name} tipo=$nomeZona valore illeggibile o fuori range")
                    }
                }
            }
            loggadiagnosticafnz("scansionadinamicasysfnz", "scansione_completa", "fallimento", "nessuna zona cpu/soc/apu valida trovata tra ${zoneTrovate.size} zone")
        } catch (e: Exception) {
            loggadiagnosticafnz("scansionadinamicasysfnz", "scansione_completa", "eccezione", "$e")
        }
        return null
    }

    /**
     * leggisysfnz — legge e normalizza un valore sysfs.
     * Alcuni device riportano in millesimi di grado (38400 → 38°C), altri direttamente in gradi.
     * Restituisce null se il file non esiste, è illeggibile o il valore non è plausibile.
     */
    private fun leggisysfnz(percorso: String?): Float? {
        if (percorso == null) return null
        return try {
            // A raw value above 1000 is taken as millidegrees, so 38400 becomes 38.4; a value of
            // exactly 1000 or less stays as degrees. After scaling, only 1 to 150 is accepted, so
            // 0, negatives and 150000 and above all give null.
            val valoreGrezzo = File(percorso).readText().trim().toFloatOrNull() ?: return null
            // Converti se il valore è in millesimi di grado
            val temperatura = if (valoreGrezzo > 1000f) valoreGrezzo / 1000f else valoreGrezzo
            // Scarta valori fuori range plausibile (1°C – 150°C)
            if (temperatura in 1f..150f) temperatura else null
        } catch (e: Exception) {
            null
        }
    }

    // --- Scrittura log diagnostica ---

    /**
     * loggadiagnosticafnz — scrive un evento di accesso al sistema sia in logcat
     * (filtro: DortaLinTempCPU) sia nel file di log.
     */
    private fun loggadiagnosticafnz(procedura: String, azione: String, esito: String, dettaglio: String) {
        Log.d(glotagdiagnostica, "procedura=$procedura azione=$azione esito=$esito dettaglio=$dettaglio")
        // procedura="nome_funzione" azione="operazione" esito="successo|fallimento|eccezione" dettaglio="..."
        glocontestostatico?.let { contesto ->
            GestoreLog.scrivilogfnz(contesto, "LetturaCPU", azione, esito, "procedura=$procedura $dettaglio")
        }
    }
}
