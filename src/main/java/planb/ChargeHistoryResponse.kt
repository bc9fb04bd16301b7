package planb

/**
 * Réponse paginée de l'historique : `end` indique qu'il n'y a plus rien à charger,
 * `before` sert de curseur pour la page suivante.
 */
data class ChargeHistoryResponse(
    val events: List<ChargeEventDto>? = null,
    val end: Boolean = false,
    val before: Int? = null,
)
