/*
 * Request body holding one signed transaction string, which Gson writes as `signed_transaction`.
 */
package planb

import com.google.gson.annotations.SerializedName

data class AppleReceiptReq(
    @SerializedName("signed_transaction") val signedTransaction: String,
)
