/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), a zoomable ImageView that no registry
 * here serves. This one only shows its picture, scaled to fit; it does not zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
