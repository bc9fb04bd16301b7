import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

/** Fisica/curve della "pillola che vola via". Tutto in px: le velocità in dp si convertono col density. */
object PillFlight {

    /** durate in ms */
    const val SHAKE_MS  = 550f
    const val APPEAR_MS = 250f          // small → large
    const val HOLD_MS   = 250f
    const val FLY_DP_PER_MS = 0.18f
    const val MIN_FLY_MS = 1600f
    const val MAX_FLY_MS = 3700f

    /** ease in-out a S leggerissimo */
    fun ease(u: Float): Float = u * u * (3f - 2f * u)

    /** durata del volo proporzionale alla distanza verticale (px per ms settato col density), limitata a [1600, 3700] ms */
    fun duration(from: Offset, to: Offset, density: Float): Float {
        // Example: density 2 gives 0.36 px/ms, so 720 px of vertical travel takes 2000 ms.
        val speed = FLY_DP_PER_MS * density // px per ms
        // Only vertical distance counts; a purely horizontal flight gets the 1600 ms minimum.
        return (abs(from.y - to.y) / speed).coerceIn(MIN_FLY_MS, MAX_FLY_MS)
    }

    /** posizione sul volo: y segue l'easing, x segue l'easing elevato a 1.6 (parte più lenta) */
    fun path(from: Offset, to: Offset, u: Float): Offset {
        // Raising the eased value to 1.6 keeps x at 0 and 1 at the ends but lags it mid-flight,
        // bending the path.
        val e = ease(u)
        return Offset(
            from.x + (to.x - from.x) * e.pow(1.6f),
            from.y + (to.y - from.y) * e,
        )
    }

    /** shake: oscillazioni smorzate sull'asse X, in px. t = ms da inizio shake, [0,SHAKE_MS) */
    fun shake(t: Float): Float {
        // Outside the window the offset is exactly zero, so callers can pass any elapsed time.
        if (t < 0f || t >= SHAKE_MS) return 0f
        // Period is about 163 ms (2π·26); amplitude falls linearly from 3.2 px to 0.
        return sin(t / 26f) * 3.2f * (1f - t / SHAKE_MS)
    }

    /** alpha: fade-in durante l'appear, fade-out sull'ultimo 20% del volo. */
    fun alpha(sinceAppear: Float, flyRaw: Float): Float = when {
        sinceAppear < 0f        -> 0f
        // Fade-in ignores flyRaw; after appear, alpha stays 1 until flyRaw passes 0.8, reaching 0
        // at 1.
        sinceAppear < APPEAR_MS -> sinceAppear / APPEAR_MS
        else                    -> 1f - ((flyRaw - 0.8f) / 0.2f).coerceIn(0f, 1f)
    }

    /** scala: appear 0.85 → 1.0, durante il volo 1.0 → 0.4 */
    fun scale(sinceAppear: Float, flyRaw: Float): Float = when {
        // Clamping keeps scale at 0.85 for negative sinceAppear; flight shrinks to 0.4 at flyRaw
        // 1.
        sinceAppear < APPEAR_MS -> 0.85f + 0.15f * (sinceAppear / APPEAR_MS).coerceIn(0f, 1f)
        else                    -> 1f - 0.6f * ease(flyRaw.coerceIn(0f, 1f))
    }
}
