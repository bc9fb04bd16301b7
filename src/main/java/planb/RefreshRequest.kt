/*
 * JSON body holding a refresh token under the key refresh_token.
 */
package planb

import com.google.gson.annotations.SerializedName

data class RefreshRequest(@SerializedName("refresh_token") val refreshToken: String)
