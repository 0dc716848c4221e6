/*
 * Stand-in host for Android: starts MainActivity under Robolectric, hands the service it asks
 * for to PlayerService as the system would, then walks through a search and a play and prints
 * the screen.
 */
package id.quadevik.oasis;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class App {

    public static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PlayerService.class, i).create().startCommand(0, 1);
        return a;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The first view whose text is s. */
    public static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    static void print(View v, StringBuilder out) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).length() > 0)
            out.append(((TextView) v).getText()).append(v.getParent() instanceof LinearLayout
                    && ((LinearLayout) v.getParent()).getOrientation() == LinearLayout.HORIZONTAL ? "  " : "\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
        if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) out.append("\n");
    }

    @Test public void run() {
        MainActivity a = launch();
        String q = System.getProperty("oasis.query", "santai");
        a.query.setText(q);
        find(a.getWindow().getDecorView(), "Cari").performClick();
        waitFor(() -> a.results.getChildCount() > 0, 10000);
        if (a.results.getChildCount() > 0) a.results.getChildAt(0).performClick();
        waitFor(() -> PlayerService.instance.playing, 20000);
        a.render();
        StringBuilder out = new StringBuilder();
        print(a.getWindow().getDecorView(), out);
        System.out.println("Layar Oasis setelah mencari \"" + q + "\" dan memutar hasil pertama:\n" + out);
    }
}
