/*
 * Gson model of subscription state; expiry timestamps stay nullable unparsed strings, and status
 * defaults to trial when built without arguments.
 */
package planb

import com.google.gson.annotations.SerializedName

data class SubscriptionDto(
    val status: String = "trial",
    val plan: String = "",
    val active: Boolean = false,
    val lifetime: Boolean = false,
    @SerializedName("trial_ends_at") val trialEndsAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("days_left") val daysLeft: Int = 0,
    val message: String = "",
)
