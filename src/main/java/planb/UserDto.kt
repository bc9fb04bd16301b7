/*
 * User profile mapped from snake_case keys; id, email, displayName and createdAt are non-null, and
 * the last two settings are optional.
 */
package planb

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: String,
    val email: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("batteries_enabled") val batteriesEnabled: Boolean? = null,
    @SerializedName("dimension_order") val dimensionOrder: List<String>? = null,
)
