package planb

import com.google.gson.annotations.SerializedName

/**
 * Country whose holidays are used; an empty code clears it. Sent and returned by the country
 * endpoint under the same key as HolidaysResponse.
 */
data class SetCountryRequest(@SerializedName("country_code") val countryCode: String = "")
