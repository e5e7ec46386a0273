package com.dradario.relaxoplayer.utils

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

class CustomPositionItemDecoration(private val dividerDrawable: Drawable) :
	RecyclerView.ItemDecoration() {
	/**
	 * Adapter position to decorate. Values below 1, including the default -1, draw nothing.
	 */
	@JvmField var dividerPosition = -1
	private val bounds = Rect()
	
	override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		for (view in (0 until parent.childCount).map { parent.getChildAt(it) }) {
			val pos = parent.getChildAdapterPosition(view)
			// Stops at the first child with no adapter position, such as one being removed. Later
			// children are not checked.
			if (pos == RecyclerView.NO_POSITION) {
				return
			}
			if (dividerPosition > 0 && pos == dividerPosition) {
				// position is always 0 for the first element
				Timber.d("drawingggggg vert, pos $pos")
				// save/restore keeps the padding clip from affecting later drawing on this canvas.
				canvas.save()
				
				val (left, right) = if (parent.clipToPadding) {
					// Omit divider from the clip region around the padding
					val left = parent.paddingLeft
					val right = parent.width - parent.paddingRight
					canvas.clipRect(
						left, parent.paddingTop, right,
						parent.height - parent.paddingBottom
					)
					Pair(left, right)
				} else {
					// Include full divider
					Pair(0, parent.width)
				}
				
				val childCount = parent.childCount
				// When the highlighted row is visible, a divider is drawn under that row only.
				for (i in 0 until childCount) {
					val child = parent.getChildAt(i)
					if (child != view) continue
					parent.getDecoratedBoundsWithMargins(child, bounds)
					val bottom = bounds.bottom + Math.round(child.translationY)
					// The divider sits inside the bottom edge: bottom 300 with intrinsicHeight 2
					// gives top 298.
					val top: Int = bottom - dividerDrawable.intrinsicHeight
					dividerDrawable.setBounds(left, top, right, bottom)
					dividerDrawable.draw(canvas)
				}
				canvas.restore()
			}
		}
	}
}
