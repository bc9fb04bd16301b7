/*
 * Gson-read dimension and charge weight; all-default parameters keep absent keys empty or zero.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TaskDimensionResponse(
    val dimension: String = "",
    @SerializedName("charge_weight") val chargeWeight: Double = 0.0,
)
