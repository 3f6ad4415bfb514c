/*
 * Stand-in for Google Play services' vision Frame (com.google.android.gms.vision), which needs
 * Google Play services on a phone. Only what FaceLenses calls: a frame made from a bitmap.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
