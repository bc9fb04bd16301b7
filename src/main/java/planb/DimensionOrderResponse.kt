package planb

import com.google.gson.annotations.SerializedName

/** Serverrespons innehåller fältet `dimension_order` (lista). */
internal data class DimensionOrderResponse(
    @SerializedName("dimension_order") val order: List<String>? = null
)
