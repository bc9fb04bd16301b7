/**
 * Fixed set of three battery glyph values, ordered by declaration.
 */
enum class BatteryGlyph { BOLT, SPARK, PLUS }
