/*
 * Holds one chat message; the file URL and MIME type are optional and default to null.
 */
package planb

data class ChatMsg(val role:String, val text:String, val createdAt:String="", val fileUrl:String?=null, val fileMime:String?=null, val id:String="")
