/*
 * Gson body for sign-up; displayName is sent as display_name.
 */
package planb

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val email: String,
    val password: String,
    @SerializedName("display_name") val displayName: String,
)
