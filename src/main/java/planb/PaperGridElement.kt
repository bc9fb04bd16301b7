/*
 * Modifier element that creates a PaperGridNode from anchorY and grid. Because it is a data class,
 * equal parameters let Compose skip update, while changed ones are copied onto the existing node.
 */
package planb

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo

internal data class PaperGridElement(
    val anchorY: Float,
    val grid: Boolean,
) : ModifierNodeElement<PaperGridNode>() {
    override fun create() = PaperGridNode(anchorY, grid)

    override fun update(node: PaperGridNode) {
        node.anchorY = anchorY
        node.grid = grid
        // Параметры узла изменились — его нужно перерисовать.
        node.invalidateDraw()
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "gridPaper"
    }
}
