/*
 * Exposes a draw call taking a canvas and size; each call throws NullPointerException.
 */
package nl.dionsegijn.konfetti.draw

import android.graphics.Canvas

class ShapeDrawer {
    fun draw(canvas: Canvas, size: Float) {
        throw NullPointerException()
    }
}
