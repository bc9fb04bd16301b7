/*
 * Request data naming a dimension and the titles to leave out of activity suggestions.
 */
package planb

data class SuggestActivitiesRequest(val dimension: String, val exclude: List<String>)
