package it.dortalin.nasosantemp

// Nome del file SharedPreferences condiviso.
const val glonomeprefscondiviso = "cfg_nasosantemp"
