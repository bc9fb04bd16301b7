/** Fingerprint / device unlock, delegated to WindowsHello. */
object TouchId {
    /** A biometric/device prompt is possible at all. */
    val available: Boolean get() = WindowsHello.available
    /** Whether the user has turned on fingerprint/device unlock. */
    fun enabled(): Boolean = WindowsHello.enabled()
    fun setEnabled(on: Boolean) = WindowsHello.setEnabled(on)

    /**
     * Cancelled is kept apart from Failed so that a user dismissing the prompt can be handled
     * without reporting an error.
     */
    sealed interface Result {
        data object Ok : Result
        data object Cancelled : Result
        data class Failed(val message: String) : Result
    }

    /**
     * Maps each WindowsHello result onto this API's own result, keeping the failure message, so
     * callers never depend on WindowsHello's types.
     */
    suspend fun authenticate(): Result = when (val r = WindowsHello.authenticate()) {
        is WindowsHello.Result.Ok -> Result.Ok
        is WindowsHello.Result.Cancelled -> Result.Cancelled
        is WindowsHello.Result.Failed -> Result.Failed(r.message)
    }
}
