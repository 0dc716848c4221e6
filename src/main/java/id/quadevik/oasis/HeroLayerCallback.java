/*
 * Stores one hero layer's index, views and fade helper at construction, then, when a bitmap
 * arrives, hands it with the stored values to the activity's handler; null goes through too.
 */
package id.quadevik.oasis;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.Consumer;

// Bitmap callback for `heroLayer(...)`; forwards the loaded bitmap to the activity.
public final class HeroLayerCallback implements Consumer<Bitmap> {
    public final MainActivity activity;
    public final int index;
    public final FrameLayout layer;
    public final MainActivity.SmoothFade fade;
    public final LinearLayout container;
    public final MainActivity.FocalImageView view;

    public HeroLayerCallback(MainActivity m, int i, FrameLayout l, MainActivity.SmoothFade f,
                             LinearLayout c, MainActivity.FocalImageView v) {
        activity = m; index = i; layer = l; fade = f; container = c; view = v;
    }

    @Override
    public final void accept(Bitmap bitmap) {
        activity.onHeroBitmap(index, layer, fade, container, view, bitmap);
    }
}
