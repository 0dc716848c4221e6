/*
 * Stores one hero layer's index, views and fade helper at construction, then, when a result
 * arrives through the raw Consumer interface, casts it to Bitmap and hands it with the stored
 * values to the activity's handler; a non-Bitmap value fails that cast, while null goes through.
 */
package id.quadevik.oasis;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.Consumer;

// Bitmap callback for `heroLayer(...)`; forwards the loaded bitmap to the activity.
public final class HeroLayerCallback implements Consumer {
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
    public final void accept(Object bitmap) {
        activity._lambda$heroLayer$97$id_quadevik_oasis_MainActivity(index, layer, fade, container, view, (Bitmap) bitmap);
    }
}
