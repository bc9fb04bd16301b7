/**
 * Returns its argument unchanged as a suspending Boolean function.
 */
class PassThroughFlag() {
    suspend operator fun invoke(flag: Boolean): Boolean = flag
}
