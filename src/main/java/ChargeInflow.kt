/*
 * Animates charge flowing into per-dimension battery indicators: each queued InflowFlight is
 * played in turn, flying a pill (or a big card) from a home point to the battery's bounds, or to a
 * ghost battery when none is shown. The serve() coroutine drives a single clock from frame time,
 * and every phase getter and alpha, scale and offset method derives its value from that clock, so
 * the UI only reads them. While a flight is queued or in the air its gain is counted in inFlight,
 * and it is released once the flight lands, is dropped or ends early.
 */
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

@Stable
internal class ChargeInflow {

    /**
     * Compose state for the flight now playing, null when idle; only serve() sets it, and the UI
     * reads it to start or stop drawing.
     */
    var current by mutableStateOf<InflowFlight?>(null)
        private set

    val running: Boolean get() = current != null
    private val big: Boolean get() = current?.big == true

    /**
     * Milliseconds since the first frame of the current flight; zero between flights.
     */
    private var clock by mutableFloatStateOf(0f)
    private var flyMs = 1600f
    var ghost by mutableStateOf(false)
        private set
    private var ghostHeight = 0f
    private var originY = 0f

    private var originX = 0f

    /**
     * Charge per dimension that is counted but not yet landed; only positive amounts are kept.
     */
    private val inFlight = mutableStateMapOf<String, Float>()

    private fun hold(dimension: String, gain: Float) {
        inFlight[dimension] = heldBack(dimension) + gain
    }

    private fun unhold(dimension: String, gain: Float) {
        // Clamped so extra releases never go negative; e.g. held 5, unhold 3 leaves 2, while
        // unhold 7 removes the key.
        val left = (heldBack(dimension) - gain).coerceAtLeast(0f)
        if (left > 0f) inFlight[dimension] = left else inFlight.remove(dimension)
    }

    /**
     * Balances the hold taken in send(); called on landing, on exit and for flights dropped from
     * the queue.
     */
    private fun release(f: InflowFlight) {
        if (f.held) unhold(f.dimension, f.delta)
    }

    /**
     * A task hold lasts until it is dropped or flown, and is keyed by task id.
     */
    fun holdForTask(taskId: String, dimension: String, gain: Float) {
        taskHolds[taskId] = dimension to gain
        hold(dimension, gain)
    }

    fun dropTaskHold(taskId: String): Float {
        val (dimension, gain) = taskHolds.remove(taskId) ?: return 0f
        unhold(dimension, gain)
        return gain
    }

    fun hasTaskHold(taskId: String): Boolean = taskId in taskHolds

    /**
     * Moves the task's hold into a flight and sends it straight to the queue, so send() adds no
     * second hold for the same gain.
     */
    fun flyHeldTask(taskId: String, title: String, startY: Float) {
        val (dimension, gain) = taskHolds.remove(taskId) ?: return
        queue.trySend(InflowFlight(dimension, "task", gain, emptyList(), title, startY = startY))
    }

    /**
     * Returns zero when nothing is held for the dimension.
     */
    fun heldBack(dimension: String): Float = inFlight[dimension] ?: 0f

    private val batteries = HashMap<String, Rect>()

    fun noteBattery(dimension: String, bounds: Rect) {
        // Bounds are frozen while a flight runs, so its target cannot move mid-flight.
        if (current != null) return
        batteries[dimension] = bounds
    }

    /**
     * For a ghost flight, shaking waits 300 ms, the time ghostAlpha takes to fade the ghost in.
     */
    private val shakeStart: Float
        get() =
            if (big) flyStart
            else if (ghost) 300f
            else 0f
    private val appearAt: Float get() = shakeStart + PillFlight.SHAKE_MS
    /**
     * For a big flight the card shows for 500 ms plus bigHold; with the default 4000 it departs at
     * 4500 ms.
     */
    private val flyStart: Float
        get() = if (big) 500f + bigHold else appearAt + PillFlight.APPEAR_MS + PillFlight.HOLD_MS
    private val landAt: Float get() = flyStart + flyMs

    /**
     * Gives -1 before landing or for another dimension, then 0 to 1 over 800 ms; e.g. 400 ms after
     * landAt gives 0.5.
     */
    private fun landed(dimension: String): Float {
        val f = current ?: return -1f
        return if (f.dimension != dimension || clock < landAt) -1f
        else ((clock - landAt) / 800f).coerceAtMost(1f)
    }

    fun sheen(dimension: String): Float = landed(dimension)

    private fun flyRaw(): Float = (clock - flyStart) / flyMs
    private fun easeInOut(u: Float): Float = PillFlight.ease(u)

    fun shake(dimension: String): Float {
        val f = current ?: return 0f
        if (f.dimension != dimension) return 0f
        return PillFlight.shake(clock - shakeStart)
    }

    fun bump(dimension: String): Float {
        val f = current ?: return 1f
        if (f.dimension != dimension || clock < flyStart) return 1f
        val landed = landed(dimension)
        // Grows to 1.05 in flight, then peaks after landing, e.g. landed 0.5 gives 1 + 0.025 +
        // 0.05 = 1.075, and settles to 1 at landed 1.
        return if (landed < 0f) 1f + 0.05f * flyRaw()
        else 1f + 0.05f * (1f - landed) + 0.05f * sin(PI.toFloat() * landed)
    }

    fun pillLayerAlpha(): Float = PillFlight.alpha(clock - appearAt, flyRaw())

    fun pillLayerScale(): Float = PillFlight.scale(clock - appearAt, flyRaw())

    private fun onPath(from: Offset, to: Offset, u: Float): Offset = PillFlight.path(from, to, u)

    /**
     * X is startX when given, the screen centre when only startY is given, else e.g. width 1000,
     * pill 300, density 2: min(460, 620) + 150 = 610.
     */
    private fun pillHome(f: InflowFlight, pill: IntSize, screenWidth: Float, density: Float): Offset =
        Offset(
            f.startX
                ?: if (f.startY != null) screenWidth / 2f
                else min(screenWidth * 0.46f, screenWidth - pill.width - 40f * density) +
                    pill.width / 2f,
            homeY,
        )

    private var homeY = Float.NaN
    private var screenWidthPx = 0f

    /**
     * Without a shown battery the pill aims at the ghost: horizontally centred, 0.58 of its height
     * above originY less 1 dp.
     */
    private fun target(f: InflowFlight, density: Float): Offset {
        val real = batteries[f.dimension]
        return if (ghost || real == null) Offset(
            screenWidthPx / 2f, originY - 1f * density - ghostHeight * 0.58f,
        ) else real.center
    }

    /**
     * Runs once per flight, as serve() resets homeY to NaN; until then pillOffset stays at zero.
     * Small flights take their duration from the resolved distance, while big ones keep 1800 ms.
     */
    fun resolveHome(originY: Float, freeY: () -> Float, density: Float, originX: Float = 0f) {
        if (!homeY.isNaN()) return
        val f = current ?: return
        this.originY = originY
        this.originX = originX
        homeY = f.startY ?: (originY + freeY())
        if (!f.big) flyMs =
            PillFlight.duration(Offset(0f, homeY), target(f, density), density)
    }

    fun noteGhostHeight(px: Float) { ghostHeight = px }

    fun noteScreenWidth(px: Float) { screenWidthPx = px }

    /**
     * Centres the ghost across the screen and sits it 1 dp plus its own height above the origin.
     */
    fun ghostOffset(origin: Offset, ghostWidth: Int, density: Float): IntOffset =
        IntOffset(
            (screenWidthPx / 2f - ghostWidth / 2f - origin.x).roundToInt(),
            (-ghostHeight - 1f * density).roundToInt(),
        )

    /**
     * Fades in over 300 ms from the start (flyStart for big flights) and fades out over 300 ms
     * after the 800 ms landing sheen; serve() runs 300 ms longer for ghosts so this finishes.
     */
    fun ghostAlpha(): Float {
        val start = if (big) flyStart else 0f
        val out = landAt + 800f
        return if (clock < start + 300f) ((clock - start) / 300f).coerceAtLeast(0f)
        else 1f - ((clock - out) / 300f).coerceIn(0f, 1f)
    }

    /**
     * Makes the big card depart now: e.g. at clock 1200 bigHold becomes 700, so flyStart becomes
     * 1200.
     */
    fun skipHold() {
        if (big && clock < flyStart && clock > 500f) bigHold = clock - 500f
    }

    private var bigHold = 4000f

    /**
     * Fades in over 500 ms and is gone by two thirds of the flight; before the flight a negative
     * flyRaw clamps to full opacity.
     */
    fun bigBackAlpha(): Float =
        (clock / 500f).coerceIn(0f, 1f) *
            (1f - (flyRaw() * 1.5f).coerceIn(0f, 1f))

    fun bigContentAlpha(): Float {
        val t = (clock / 500f).coerceIn(0f, 1f)
        // Content stays opaque until 75% of the flight, then fades over the last quarter.
        val gone = ((flyRaw() - 0.75f) / 0.25f).coerceIn(0f, 1f)
        return t * (1f - gone)
    }

    fun bigScale(): Float {
        val u = flyRaw()
        // Before flight the card grows from 0.94 to 1 over 500 ms; in flight it shrinks toward
        // 0.07.
        return if (u <= 0f) 0.94f + 0.06f * (clock / 500f).coerceIn(0f, 1f)
        else 1f - 0.93f * easeInOut(u.coerceIn(0f, 1f))
    }

    fun bigShift(center: Offset, density: Float): Offset {
        val f = current ?: return Offset.Zero
        val u = easeInOut(flyRaw().coerceIn(0f, 1f))
        val to = target(f, density)
        // The horizontal share uses a 1.3 power, so the card moves down sooner than sideways and
        // curves.
        return Offset((to.x - center.x) * u.pow(1.3f), (to.y - center.y) * u)
    }

    fun pillOffset(origin: Offset, pill: IntSize, screenWidth: Float, density: Float): IntOffset {
        val f = current ?: return IntOffset.Zero
        if (homeY.isNaN()) return IntOffset.Zero
        val home = pillHome(f, pill, screenWidth, density)
        // Converts the path point from a centre to the pill's top-left, relative to the layout
        // origin.
        val c = onPath(home, target(f, density), flyRaw().coerceIn(0f, 1f))
        return IntOffset(
            (c.x - pill.width / 2f - origin.x).roundToInt(),
            (c.y - pill.height / 2f - origin.y).roundToInt(),
        )
    }

    /**
     * With the buffer full, the oldest queued flight is dropped, and its hold from send() is
     * released then, as serve() would have.
     */
    private val queue = Channel<InflowFlight>(
        capacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST, onUndeliveredElement = ::release
    )

    fun send(flight: InflowFlight) {
        // The hold is taken before queueing, so a later overflow drop releases exactly what was
        // held.
        if (flight.held) hold(flight.dimension, flight.delta)
        queue.trySend(flight)
    }

    /**
     * Each entry holds a task's dimension and gain.
     */
    private val taskHolds = HashMap<String, Pair<String, Float>>()

    // Plays queued flights one after another, driving the clock from frame time.
    suspend fun serve(batteriesShown: () -> Boolean, keepGoing: () -> Boolean) {
        for (f in queue) {
            // Held charge is released once the flight lands, or on exit if it never did.
            var relinquished = false
            try {
                // A skipped flight still goes through finally, so its held charge is released.
                if (!keepGoing()) continue
                // A ghost is used when batteries are hidden or this dimension has no recorded
                // bounds.
                ghost = !batteriesShown() || f.dimension !in batteries
                clock = 0f
                flyMs = if (f.big) 1800f else 1600f
                bigHold = if (f.quote != null) 7500f else 4000f
                homeY = Float.NaN
                current = f
                val start = withFrameMillis { it }
                // Runs through landing, the 800 ms sheen and, for ghosts, the 300 ms fade-out, or
                // until keepGoing turns false.
                while (clock < landAt + 800f + (if (ghost) 300f else 0f) &&
                    keepGoing()) {
                    val tick = withFrameMillis { it }
                    clock = (tick - start).toFloat()
                    // Releasing at landing lets the battery count the charge as the pill arrives,
                    // not after the sheen.
                    if (!relinquished && clock >= landAt) {
                        relinquished = true
                        release(f)
                    }
                }
            } finally {
                // Also runs on cancellation from withFrameMillis, so state is reset and an
                // unlanded hold is released.
                current = null
                clock = 0f
                ghost = false
                if (!relinquished) release(f)
            }
        }
    }
}

/** The one app-wide charge inflow, served for the app's whole life. */
internal val chargeInflowMain = ChargeInflow()
