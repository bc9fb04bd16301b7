/**
 * Passes the code unchanged to Holidays.setCountry and returns its result.
 */
internal suspend fun setHolidaysCountry(code: String) = Holidays.setCountry(code)
