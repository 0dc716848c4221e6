/*
 * Checks CoverColor under Robolectric: a null bitmap gives FALLBACK, a flat pale bitmap keeps its
 * hue while saturation and value come out near fixed levels, and lerp clamps its step into 0..1.
 */
package id.quadevik.oasis;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoverColorTest {
    @Test public void onlyTheHuePassesUntouched() {
        assertEquals(CoverColor.FALLBACK, CoverColor.fromBitmap(null));
        Bitmap pale = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        pale.eraseColor(Color.HSVToColor(new float[]{200f, 0.1f, 0.9f}));
        float[] hsv = new float[3];
        Color.colorToHSV(CoverColor.fromBitmap(pale), hsv);
        assertEquals(200f, hsv[0], 2f);
        // The input had saturation 0.1 and value 0.9, so these expected levels do not follow from
        // it; only the hue carries over.
        assertEquals(0.45f, hsv[1], 0.02f);
        assertEquals(0.55f, hsv[2], 0.02f);
    }

    @Test public void lerpClampsItsStep() {
        assertEquals(0xFFFFFFFF, CoverColor.lerp(0xFF000000, 0xFFFFFFFF, 3f));
        assertEquals(0xFF000000, CoverColor.lerp(0xFF000000, 0xFFFFFFFF, -1f));
        assertEquals(Color.rgb(128, 128, 128), CoverColor.lerp(0xFF000000, 0xFFFFFFFF, 0.5f));
    }
}
