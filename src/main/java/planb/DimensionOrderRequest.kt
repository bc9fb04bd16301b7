package planb

import com.google.gson.annotations.SerializedName

/** Skickar hela listan i nya ordningen till servern. */
internal data class DimensionOrderRequest(
    @SerializedName("dimension_order") val order: List<String>
)
