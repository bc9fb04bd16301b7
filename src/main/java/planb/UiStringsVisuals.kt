/*
 * Names of the three paper choices in both languages, joined last into uiRU and uiEN.
 */
package planb

internal val visualsRU = mapOf(
    "bumaga_obychnaya" to "Обычная", "bumaga_kraft" to "Крафт", "bumaga_sepiya" to "Сепия",
)
internal val visualsEN = mapOf(
    "bumaga_obychnaya" to "Plain", "bumaga_kraft" to "Kraft", "bumaga_sepiya" to "Sepia",
)
