/*
 * Turns a cover bitmap into an accent color by averaging a smoothed 24×24 downscale and clamping
 * the mean's saturation and brightness, with FALLBACK on null or any exception; dark, light and
 * paper derive shades from such a color, the last two through lerp toward white.
 */
package id.quadevik.oasis;

import android.graphics.Bitmap;
import android.graphics.Color;

class CoverColor {

    static final int FALLBACK = 0xFF0B5563;

    static int fromBitmap(Bitmap bmp) {
        if (bmp == null) return FALLBACK;
        try {
            Bitmap s = Bitmap.createScaledBitmap(bmp, 24, 24, true);
            long r = 0, g = 0, b = 0;
            int n = 0;
            for (int y = 0; y < 24; y++)
                for (int x = 0; x < 24; x++) {
                    int p = s.getPixel(x, y);
                    r += Color.red(p); g += Color.green(p); b += Color.blue(p);
                    n++;
                }
            float[] hsv = new float[3];
            Color.RGBToHSV((int) (r / n), (int) (g / n), (int) (b / n), hsv);

            // Saturation 0.1 is raised to 0.45 and brightness 0.9 cut to 0.55, so only hue passes
            // through untouched.
            hsv[1] = Math.min(0.85f, Math.max(0.45f, hsv[1]));
            hsv[2] = Math.min(0.55f, Math.max(0.30f, hsv[2]));
            return Color.HSVToColor(hsv);
        } catch (Exception e) {
            return FALLBACK;
        }
    }

    static int dark(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.42f;
        return Color.HSVToColor(hsv);
    }

    static int light(int color) { return lerp(color, 0xFFFFFFFF, 0.62f); }

    static int paper(int color) { return lerp(color, 0xFFFFFFFF, 0.85f); }

    /**
     * Blends each channel linearly with t clamped to 0..1 and returns an opaque color.
     */
    static int lerp(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.rgb(r, g, bl);
    }
}
