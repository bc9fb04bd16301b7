/*
 * Task fields for Gson; every field except title has a default, and listName is written as
 * list_name.
 */
package planb

import com.google.gson.annotations.SerializedName

data class CreateTaskRequest(
    val id: String? = null,
    val title: String,
    val tag: String = "Входящие",
    val color: String = "#7B838F",
    @SerializedName("list_name") val listName: String = "",
    val day: Int? = null,
    val done: Boolean = false,
    val min: Int = 30,
)
