/*
 * Stand-in for Google Play services' Face (com.google.android.gms.vision.face), which needs
 * Google Play services on a phone: a found face's box in the frame bitmap's pixels.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF mPosition;
    private final float mWidth, mHeight;

    Face(float x, float y, float width, float height) {
        mPosition = new PointF(x, y);
        mWidth = width;
        mHeight = height;
    }

    /** The top left corner of the face box. */
    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
