package planb

/** Un événement de l'historique. */
data class ChargeEventDto(
    val day: Int = 0,
    val at: String? = null,
    val title: String? = null,
    val delta: Float = 0f,   // mouvement en crédits (signe compris)
    // Type du mouvement.
    val kind: String = "",
    // Métadonnées optionnelles : measure = nature de la quantité saisie ;
    // value = quantité saisie ; stats = statistiques associées.
    val measure: String? = null,
    val value: Double = 0.0,
    val stats: Map<String, Double>? = null,
)
