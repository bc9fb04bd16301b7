package planb

import com.google.gson.annotations.SerializedName

// ---------- 我的手表 ----------
data class WatchDeviceDto(
    @SerializedName("device_id") val deviceId: String = "",
    val name: String = "",
    val paired: Boolean = false,
    @SerializedName("seen_minutes") val seenMinutes: Int = 0
)
