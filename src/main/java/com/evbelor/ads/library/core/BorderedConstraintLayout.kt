/*
 * Gives a ConstraintLayout a background made of a rounded, stroked and filled shape under a
 * ripple. The five appearance values come from the BorderedTextView styleable attributes. Each
 * value is a delegated property built with this layout and a LayoutRefreshAction. The styled array
 * must stay open until all five initializers have run, after which init recycles it and builds the
 * first background. updateBackground rebuilds the whole drawable from the current values, and
 * refreshBackground is a static way to call it.
 */
package com.evbelor.ads.library.core

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads.base.ui.R
import app.dialog.LayoutRefreshAction
import app.dialog.ViewBoundProperty

class BorderedConstraintLayout(context: Context, attributeSet: AttributeSet?) :
    ConstraintLayout(context, attributeSet, 0) {

    /**
     * This array is read only while the properties are initialized, and after init recycles it, it
     * must not be touched again.
     */
    private var attributes: TypedArray =
        context.obtainStyledAttributes(attributeSet, R.styleable.BorderedTextView)

    var fillColor by ViewBoundProperty(
        this,
        attributes.getInt(R.styleable.BorderedTextView_fill_color, Color.TRANSPARENT),
        LayoutRefreshAction(this)
    )

    var strokeColor by ViewBoundProperty(
        this,
        attributes.getInt(R.styleable.BorderedTextView_stroke_color, Color.TRANSPARENT),
        LayoutRefreshAction(this)
    )

    var strokeWidth by ViewBoundProperty(
        this,
        attributes.getDimension(R.styleable.BorderedTextView_stroke_width, 10F).toInt(),
        LayoutRefreshAction(this)
    )

    var cornerRadius by ViewBoundProperty(
        this,
        attributes.getDimension(R.styleable.BorderedTextView_corner_radius, 0F),
        LayoutRefreshAction(this)
    )

    var rippleColor by ViewBoundProperty(
        this,
        attributes.getColor(
                R.styleable.BorderedTextView_ripple_color,
                Color.parseColor("#0D000000")
            ),
        LayoutRefreshAction(this)
    )

    /**
     * Runs after every property initializer, so the array is no longer read and is returned, and
     * the first background already uses the XML values.
     */
    init {
        attributes.recycle()
        updateBackground()
    }

    fun updateBackground() {
        // A new drawable is built on each call, so changed values show only after this method runs
        // again.
        val shapeDrawable = GradientDrawable()
        shapeDrawable.cornerRadius = cornerRadius
        shapeDrawable.setStroke(strokeWidth, strokeColor)
        shapeDrawable.setColor(fillColor)
        // A single empty state set applies the ripple color to every state
        val rippleDrawable = RippleDrawable(
            ColorStateList(arrayOf(intArrayOf()), intArrayOf(rippleColor)),
            shapeDrawable,
            null
        )
        // This replaces any background that was set in XML or code before.
        setBackground(rippleDrawable)
    }

    companion object {
        /**
         * This annotation lets Java callers call the method on the class itself.
         */
        @JvmStatic
        fun refreshBackground(layout: BorderedConstraintLayout) {
            layout.updateBackground()
        }
    }
}
