/*
 * Holds flow-layout settings read from XML attributes and normalizes each value as it is set. As a
 * result, the getters return only a horizontal or vertical orientation, a non-negative weight, a
 * gravity with both axes set, and an LTR or RTL direction.
 */
package com.fendedex.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

class LayoutConfiguration {
    private int orientation = LinearLayout.HORIZONTAL;
    private boolean debugDraw = false;
    private float weightDefault = 0F;
    private int gravity = Gravity.TOP | Gravity.LEFT;
    private int layoutDirection = 0;

    public LayoutConfiguration(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally so it is released even if reading an attribute
        // throws.
        TypedArray array = context.obtainStyledAttributes(attrs, com.fendedex.sdk.r.R.styleable.FlowLayout);
        try {
            setOrientation(array.getInteger(com.fendedex.sdk.r.R.styleable.FlowLayout_android_orientation, LinearLayout.HORIZONTAL));
            setDebugDraw(array.getBoolean(com.fendedex.sdk.r.R.styleable.FlowLayout_debugDraw, false));
            setWeight(array.getFloat(com.fendedex.sdk.r.R.styleable.FlowLayout_weightDefault, 0F));
            // The NO_GRAVITY default becomes TOP|LEFT through setGravity.
            setGravity(array.getInteger(com.fendedex.sdk.r.R.styleable.FlowLayout_android_gravity, Gravity.NO_GRAVITY));
            setLayoutDirection(array.getInteger(com.fendedex.sdk.r.R.styleable.FlowLayout_layoutDirection, 0));
        } finally {
            array.recycle();
        }
    }


    public final int getOrientation() {
        return orientation;
    }

    public final void setOrientation(int orientation) {
        // Any value other than VERTICAL, including unknown integers, falls back to HORIZONTAL.
        if (orientation == LinearLayout.VERTICAL) {
            this.orientation = orientation;
        } else {
            this.orientation = LinearLayout.HORIZONTAL;
        }
    }

    public final boolean isDebugDraw() {
        return debugDraw;
    }

    public final void setDebugDraw(boolean debugDraw) {
        this.debugDraw = debugDraw;
    }

    public final float getWeight() {
        return weightDefault;
    }

    public final void setWeight(float weight) {
        // Negative weights are clamped to zero; for example, -0.5 becomes 0.
        this.weightDefault = Math.max(0, weight);
    }

    public final int getGravity() {
        return gravity;
    }

    public final void setGravity(int gravity) {
        // Each axis left unset gets a default. CENTER_HORIZONTAL alone becomes
        // CENTER_HORIZONTAL|TOP, and 0 becomes LEFT|TOP.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.LEFT;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }
        this.gravity = gravity;
    }

    public final int getLayoutDirection() {
        return layoutDirection;
    }

    public final void setLayoutDirection(int direction) {
        // Only RTL is kept; every other value, including inherit or locale, is stored as LTR.
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            layoutDirection = direction;
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR;
        }
    }
}
