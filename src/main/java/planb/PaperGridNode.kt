package planb

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw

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
