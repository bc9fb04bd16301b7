/*
 * Holds a list of plans together with a trial length read from the trial_days key.
 */
package planb

import com.google.gson.annotations.SerializedName

data class PlansDto(
    val plans: List<PlanDto> = emptyList(),
    @SerializedName("trial_days") val trialDays: Int = 0
)
