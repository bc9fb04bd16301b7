/*
 * Maps backend period and weekday keys to label keys and resolves them through str().
 */
package planb

import kotlin.collections.mapOf

// Локализация периодов из ключей бэка; неизвестные значения возвращаются как есть.
private val unitKeys = mapOf(Units.DAY to "den", Units.WEEK to "nedelyu", Units.MONTH to "mesyac", Units.YEAR to "god")
fun unitLabel(unit: String): String = unitKeys[unit]?.str() ?: unit

private val everyKeys = mapOf(
    Units.DAY to "kazhdyy_den", Units.WEEK to "kazhduyu_nedelyu",
    Units.MONTH to "kazhdyy_mesyac", Units.YEAR to "kazhdyy_god",
)
/**
 * A null or unknown unit falls back to the daily label, not to the input.
 */
fun everyLabel(unit: String?): String = (everyKeys[unit] ?: "kazhdyy_den").str()

private val weekDayKeys = mapOf(
    "пн" to "pn", "вт" to "vt", "ср" to "sr", "чт" to "cht", "пт" to "pt", "сб" to "sb", "вс" to "vs",
)
/**
 * Lowercasing lets "Пн" match; unmatched days return unchanged.
 */
fun weekDayLabel(day: String): String = weekDayKeys[day.lowercase()]?.str() ?: day
