/*
 * Binds one option's value and label to a text view and dialog array, handing them and the clicked
 * view to the activity handler; the array is held by reference, so elements set later are seen on
 * click.
 */
package id.quadevik.oasis;

import android.view.View;
import android.widget.TextView;

// Option click in `showChoicePicker`; forwards the click to the activity.
public final class ChoicePickerClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String value;
    public final String label;
    public final TextView textView;
    public final MainActivity.OasisDialog[] dialogs;

    public ChoicePickerClickListener(MainActivity m, String v, String l,
                                     TextView tv, MainActivity.OasisDialog[] d) {
        activity = m; value = v; label = l; textView = tv; dialogs = d;
    }

    @Override
    public final void onClick(View view) {
        activity.onChoicePicked(value, label, textView, dialogs, view);
    }
}
