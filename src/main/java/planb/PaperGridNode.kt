package planb

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.dp

/** Draws the paper texture and the optional grid behind the content. */
internal class PaperGridNode(
    var anchorY: Float,
    var grid: Boolean,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    private var at = Offset.Zero

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // The texture is drawn relative to the window position; redraw it when the node moves.
        coordinates.positionInWindow().also {
            // Only a real move triggers a redraw; an unchanged position costs nothing.
            if (it != at) {
                at = it
                // Without texture, the position does not affect drawing, so no redraw is needed.
                if (PaperColor.textured) invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        // Texture and grid are drawn first so the content paints on top of them.
        if (PaperColor.textured) drawPaperTexture(at)
        if (grid) drawGrid(anchorY)
        drawContent()
    }
}

/**
 * Fills the paper colour and lays the paper texture over it. The texture is anchored to the window
 * ([at] is this node's window position), so neighbouring areas join without a seam.
 */
private fun DrawScope.drawPaperTexture(at: Offset) {
    drawRect(PaperColor.color)
    val brush = PaperTexture.brush ?: return
    translate(-at.x, -at.y) {
        drawRect(brush, topLeft = at, size = size, blendMode = BlendMode.Multiply)
    }
}

/**
 * Squared grid at the strength of [GridPaper.level] (0 = none, 2 = strongest); the horizontal lines
 * run through [anchorY], the line colour follows the paper's tone.
 */
private fun DrawScope.drawGrid(anchorY: Float) {
    val level = GridPaper.level
    if (level <= 0f) return
    val step = 24.dp.toPx()
    val line = PaperColor.tone(Color(0xFF8C9BAA)).copy(alpha = 0.14f * level)
    var x = 0f
    while (x <= size.width) {
        drawLine(line, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
        x += step
    }
    var y = ((anchorY % step) + step) % step
    while (y <= size.height) {
        drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        y += step
    }
}
