/*
 * Gson-mapped token pair and user; the authenticator parses refresh replies into it.
 */
package planb

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    val user: UserDto,
)
