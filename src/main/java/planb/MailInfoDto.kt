/*
 * Pairs a mail address with its senders; both default to empty.
 */
package planb

data class MailInfoDto(
    val address: String = "",
    val senders: List<MailSenderDto> = emptyList()
)
