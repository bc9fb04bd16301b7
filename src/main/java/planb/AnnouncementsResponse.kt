/*
 * Announcement list reply; items is nullable and defaults to null, so callers must handle null,
 * and unread defaults to zero.
 */
package planb

data class AnnouncementsResponse(val items: List<AnnouncementDto>? = null, val unread: Int = 0)
