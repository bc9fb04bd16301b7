/**
 * Calls Holidays.setCountry with an empty string and returns whatever it returns.
 */
internal suspend fun clearHolidaysCountry() = Holidays.setCountry("")
