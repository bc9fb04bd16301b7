/** Четыре измерения; у каждого своя иконка (см. DimensionArt). */
enum class DimensionKind { PHYSICAL, MENTAL, SPIRIT, SOCIAL }
