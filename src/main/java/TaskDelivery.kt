import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Coordinates the letter-pill delivery into the wagon. Owns the one
 * animation clock, the delivery queue, and the puff particle list.
 */
@Stable
class TaskDelivery(private val density: Float) {
  var current by mutableStateOf<WagonDelivery?>(null)
    private set
  private var clock by mutableFloatStateOf(0f)

  /**
   * Holds at most three waiting deliveries; a fourth send drops the oldest instead of suspending
   * or failing.
   */
  private val queue = Channel<WagonDelivery>(3, BufferOverflow.DROP_OLDEST)
  private var puffs: List<Puff> = emptyList()

  /** Pill flight time — the one segment the clock cannot know. */
  private var flyMs = 1600f
  private var flyFixed = false

  /** Measured geometry, in px. */
  private var width = 0f        // window width
  private var trainWidth = 0f   // engine to van
  private var titleWidth = 0f   // animated planb ▸ title
  private var wagonWidth = 0f
  private var letterX = 0f      // first letter box centre, in the train
  private var stripRootY = Float.NaN
  private var stripRootX = 0f
  private var stripH = 0f

  /**
   * Phase ends follow flyMs: with the default 1600ms, flyEnd is 4900, leaveStart 6400, leaveEnd
   * 9200 and finish 9600.
   */
  private val flyEnd get() = 3300f + flyMs
  private val leaveStart get() = flyEnd + 1500f
  private val leaveEnd get() = leaveStart + 2800f
  private val finish get() = leaveEnd + 400f

  val running get() = current != null

  fun send(delivery: WagonDelivery) { queue.trySend(delivery) }

  fun noteWidth(px: Float) { width = px }
  fun noteTrain(px: Float) { trainWidth = px }
  fun noteTitle(px: Float) { titleWidth = px }
  fun noteWagon(px: Float) { wagonWidth = px }
  fun noteFirstLetter(centerX: Float) { letterX = centerX }
  fun noteStrip(rootX: Float, rootY: Float, heightPx: Float) {
    stripRootX = rootX; stripRootY = rootY; stripH = heightPx
  }

  /** Where the engine comes to rest: centred, but at least 12dp from the left. */
  private val stopX: Float get() = ((width - trainWidth) / 2f).coerceAtLeast(12f * density)

  /** Engine-left x for the delivery clock. */
  private fun xAt(t: Float): Float {
    val right = width + 6f * density
    val nose = -trainWidth - 14f * density
    val chuff = sin(t / 85f) * 2.5f * density
    return when {
      t < 300f -> right
      t < 2500f -> {
        val u = (t - 300f) / 2200f
        // Eases from the right edge to stopX over 2200ms; the chuff wobble fades out as u reaches
        // 1.
        stopX + (right - stopX) * (1f - u).pow(1.9f) + chuff * (1f - u)
      }
      t < leaveStart -> stopX
      t < leaveEnd -> {
        val u = (t - leaveStart) / (leaveEnd - leaveStart)
        // Accelerates away with u^1.5 until the engine is fully past the left edge.
        stopX + (nose - stopX) * u.pow(1.5f) + chuff * u
      }
      else -> nose
    }
  }

  fun trainX(): Int = xAt(clock).roundToInt()

  /** Strip fades in as the engine enters, out after it leaves. */
  fun stripAlpha(): Float {
    val t = clock
    return min(
      ((t / 300f).coerceIn(0f, 1f)),
      ((1f - (t - leaveEnd) / 400f).coerceIn(0f, 1f)),
    )
  }

  /** Gentle “loaded” bump, once right after the pill lands. */
  fun wagonBump(): Float {
    val u = (clock - flyEnd) / 400f
    return if (u <= 0f || u >= 1f) 1f else 1f + 0.08f * sin(Math.PI.toFloat() * u)
  }

  /**
   * Smoothstep over 700ms after landing, giving 0 to 1 with flat ends.
   */
  fun smile(): Float = ((clock - flyEnd) / 700f).coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }

  /** Title's chuff bob, scaled out of loiter windows. */
  fun titleBob(): Float =
    sin(clock / 130f) * 0.7f * density *
      (if (clock < 2500f || clock > leaveStart) 1f else 0f)

  // ── Wagon top: the pill's flight into the wagon ──

  private fun flyRaw(): Float = (clock - 3300f) / flyMs

  /** Shake amplitude (px) of the wagon. */
  fun wagonShake(): Float = PillFlight.shake(clock - 2500f)

  fun pillAlpha(): Float = PillFlight.alpha(clock - 550f, flyRaw())

  fun pillScale(): Float = PillFlight.scale(clock - 550f, flyRaw())

  /** The pill's centre on its flight to the wagon; null until the strip is measured. */
  fun pillCenter(home: Offset): Offset? {
    // NaN marks an unmeasured strip; without it the target would sit at an arbitrary y.
    if (stripRootY.isNaN()) return null
    val wagonLeft = stripRootX + xAt(clock) + titleWidth + 12f * density
    val target = Offset(
      wagonLeft + wagonWidth / 2f,
      stripRootY + stripH / 2f,
    )
    // Flight time is fixed once, at the first call after the engine stops (2500ms), so later
    // layout changes cannot stretch a flight already underway.
    if (!flyFixed && clock >= 2500f) {
      flyMs = PillFlight.duration(home, target, density)
      flyFixed = true
    }
    return PillFlight.path(home, target, flyRaw().coerceIn(0f, 1f))
  }

  fun drawSmoke(scope: DrawScope, stripY: Float) {
    val t = clock
    val puffY = stripY + 6f * density
    val basePx = xAt(t) + letterX
    for (p in puffs) {
      if (t < p.birth) continue
      val a = (t - p.birth) / 1000f
      // Each puff lives one second; older ones are skipped rather than removed.
      if (a >= 1f) continue
      drawPuff(scope, p, a, basePx, puffY, density)
    }
  }

  private fun preparePuffs() {
    val rnd = Random(System.nanoTime())
    puffs = buildList {
      var at = 300f
      // One puff every 420ms from 300ms, so with default timing 22 puffs are born before leaveEnd.
      while (at < leaveEnd) { add(at); at += 420f }
    }.map { newPuff(it, rnd, density) }
  }

  /** Consume the queue until cancelled; [waitTurn] is awaited before
      each delivery starts. */
  suspend fun serve(waitTurn: suspend () -> Unit) {
    for (delivery in queue) {
      waitTurn()
      // Reset per delivery so the flight time is measured afresh for this pill; a stale flyMs
      // would shift flyEnd and every later phase.
      clock = 0f; flyMs = 1600f; flyFixed = false
      current = delivery
      try {
        // Two frames let the strip lay out and report its widths before puffs are placed and the
        // clock starts.
        withFrameMillis {}; withFrameMillis {}
        preparePuffs()
        val start = withFrameMillis { it }
        while (clock < finish) {
          val ms = withFrameMillis { it }
          clock = (ms - start).toFloat()
        }
      } finally {
        // Clears current even on cancellation so running turns false and the strip hides.
        current = null
      }
    }
  }
}
