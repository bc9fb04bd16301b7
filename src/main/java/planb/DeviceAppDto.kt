/*
 * Holds an app's package, label and icon; Gson maps JSON "package" to pkg.
 */
package planb

import com.google.gson.annotations.SerializedName

data class DeviceAppDto(
    @SerializedName("package") val pkg: String,
    val label: String,
    val icon: String = "",
)
