import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import kotlinx.coroutines.launch

/**
 * Плавное перемещение элемента при смене его позиции в раскладке. Компенсируем изменение позиции
 * при relayout через offset; поскольку offset читается при размещении (не при measure), animateTo
 * даёт плавное скольжение в новую позицию.
 */
fun Modifier.animatePlacement(): Modifier = composed {
    val scope = rememberCoroutineScope()
    var target by remember { mutableStateOf(IntOffset.Zero) }
    var anim by remember { mutableStateOf<Animatable<IntOffset, AnimationVector2D>?>(null) }
    onPlaced { target = it.positionInParent().round() }
        .offset {
            // The first offset call starts the Animatable at the current target, so the initial
            // placement doesn't slide in.
            val a = anim ?: Animatable(target, IntOffset.VectorConverter).also { anim = it }
            // A fresh animation is launched only when the target changes, not on every placement
            // pass.
            if (a.targetValue != target) scope.launch { a.animateTo(target, spring()) }
            // Before the animation moves, this is old minus new position, keeping the element
            // drawn where it was; the offset shrinks to zero as value reaches target.
            a.value - target
        }
}
