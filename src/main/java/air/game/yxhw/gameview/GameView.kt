/*
 * Draws a red outlined ring with a smaller filled red dot inside it, both centred in the top-left
 * square whose side is the view's shorter dimension. onSizeChanged stores the size both draw
 * helpers read, and until it runs every radius is zero.
 */
package air.game.yxhw.gameview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class GameView : View {

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    override fun onDraw(canvas: Canvas?) {
        if(canvas == null){
            return;
        }
        drawRing(canvas)
        drawCircle(canvas)
        super.onDraw(canvas)
    }

    private var w: Int = 0
    private var h: Int = 0

    private val rectF = RectF()
    private val paintRing = Paint()
    private val paintCircle = Paint()

    /**
     * Dot radius is (half the shorter side minus 10) / 2 in integer maths; for a 300×400 view, 150
     * gives a dot of radius 70 at (150,150).
     */
    private fun drawCircle(canvas: Canvas) {
        paintCircle.color = Color.RED//给圆点添加颜色
        var radius = (if (w < h) {
            width
        } else {
            h
        }) / 2
        canvas.drawCircle(radius.toFloat(), radius.toFloat(), ((radius - 10) / 2).toFloat(), paintCircle)
    }

    private fun drawRing(canvas: Canvas) {
        paintRing.color = Color.RED//给圆环添加颜色
        paintRing.style = Paint.Style.STROKE//设置该类型为空心圆
        paintRing.strokeWidth = 5F//设置空心圆的线条宽度

        // Half the shorter side is both centre and radius, so the ring meets the square's edges.
        val radius = ((if (w < h) {
            width
        } else {
            h
        }) / 2).toFloat()
        canvas.drawCircle(radius, radius, radius, paintRing)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.w = w
        this.h = h
        rectF.left = 0F
        rectF.top = 0F
        rectF.right = w.toFloat()
        rectF.bottom = h.toFloat()

    }

}
