/*
 * Task update body where every field except clearDay is nullable; clearDay is sent as clear_day
 * and defaults to false.
 */
package planb

import com.google.gson.annotations.SerializedName

data class UpdateTaskRequest(
    val title:    String? = null,
    val done:     Boolean? = null,
    val day:      Int? = null,
    @SerializedName("clear_day") val clearDay: Boolean = false,
    val min:      Int? = null,
    val archived: Boolean? = null,
    val deleted:  Boolean? = null,
    val tag:      String? = null,
    val color:    String? = null,
)
