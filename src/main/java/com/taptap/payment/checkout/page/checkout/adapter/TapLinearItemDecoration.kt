/*
 * Draws thin dividers between rows of a RecyclerView. getItemOffsets reserves 0.5 dp below each
 * item in a vertical list, or to its right in any other layout. onDraw paints a bar of the given
 * colour into the reserved space below each child, skipping the "view all" row. Lists that are not
 * vertical get only the gap, with no line drawn.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taptap.payment.checkout.utils.DensityUtils

class TapLinearItemDecoration(private val color: Int) : RecyclerView.ItemDecoration() {

    /**
     * toInt truncates. For example, 0.5 dp at 3x density is 1.5 px, which becomes 1 px.
     */
    private val dividerWidthPx = DensityUtils.dpToPx(0.5f).toInt()

    private val dividerPaint: Paint by lazy {
        Paint().apply { this.color = this@TapLinearItemDecoration.color }
    }

    /**
     * A layout manager that is not a LinearLayoutManager counts as not vertical.
     */
    private fun isVerticalOrientation(parent: RecyclerView): Boolean {
        return (parent.layoutManager as? LinearLayoutManager)?.orientation ==
                LinearLayoutManager.VERTICAL
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (isVerticalOrientation(parent)) {
            // The gap is reserved for every item, including the view-all row, whose bar
            // drawVertical does not draw.
            outRect.bottom = dividerWidthPx
        } else {
            outRect.right = dividerWidthPx
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (isVerticalOrientation(parent)) {
            drawVertical(c, parent, state)
        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        with(parent) {
            for (i in 0 until this.childCount) {
                val childView = this.getChildAt(i)
                // The view-all row's own gap is left empty.
                if (parent.getChildViewHolder(childView).itemViewType == PaymentMethodAdapter.TYPE_PAYMENT_VIEW_ALL_CHANNEL){
                    continue
                }
                // The bar spans the whole parent width from x = 0, from the child's bottom edge
                // down by dividerWidthPx, filling the gap that getItemOffsets reserved.
                val bottom = childView.bottom + dividerWidthPx
                val top = childView.bottom.toFloat()
                val right = this.width.toFloat()
                c.drawRect(0F, top, right, bottom.toFloat(), dividerPaint)
            }
        }
    }
}
