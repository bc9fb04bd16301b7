/*
 * Pairs a tag name with its color, both as plain strings.
 */
package planb

data class ParseTaskTag(val name: String, val color: String)
