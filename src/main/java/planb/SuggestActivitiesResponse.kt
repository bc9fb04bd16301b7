/*
 * Holds suggested activity titles, defaulting to an empty list when none are given.
 */
package planb

data class SuggestActivitiesResponse(val titles: List<String> = emptyList())
