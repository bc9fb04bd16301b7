/*
 * Carries an email and password pair as plain string fields.
 */
package planb

data class LoginRequest(
    val email: String,
    val password: String
)
