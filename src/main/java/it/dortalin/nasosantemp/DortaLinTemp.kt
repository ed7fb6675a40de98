package it.dortalin.nasosantemp

import android.app.Activity
import org.json.JSONObject

// Nome del file SharedPreferences condiviso.
const val glonomeprefscondiviso = "cfg_nasosantemp"

/* Legge il numero di versione da assets/app.json.
   Restituisce "?" se il file manca, non è leggibile o non contiene la versione. */
fun leggiversionefnz(contestoattivita: Activity): String {
   return try {
      val json = JSONObject(
         contestoattivita.assets.open("app.json").bufferedReader().use { it.readText() }
      )
      // optString falls back to "?" when the key is absent; any read or parse failure also ends in
      // "?".
      json.optString("versione", "?")
   } catch (e: Exception) { "?" }
}
