/*
 * Request body carrying only the email address for a password reset.
 */
package planb

internal data class ForgotPasswordRequest(val email: String)
