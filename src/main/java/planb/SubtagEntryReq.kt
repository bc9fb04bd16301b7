package planb

/**
 * Request body holding one entry's text, under the same key as SubtagEntryDto's text.
 */
data class SubtagEntryReq(val text: String)
