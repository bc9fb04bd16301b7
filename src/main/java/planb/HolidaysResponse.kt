/*
 * Gson-mapped holidays for one country and year, plus a ready flag; every field has a default.
 */
package planb

import com.google.gson.annotations.SerializedName

data class HolidaysResponse(
  @SerializedName("country_code") val countryCode: String = "",
  val year: Int = 0,
  val holidays: List<HolidayDto> = emptyList(),
  val ready: Boolean = false,
)
