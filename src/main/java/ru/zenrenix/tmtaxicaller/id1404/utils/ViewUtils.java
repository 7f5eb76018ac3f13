/*
 * Static helpers for form fields and views: clearing and setting field errors, visibility, text
 * updates from any thread, and sizing a ListView to its widest item.
 */
package ru.zenrenix.tmtaxicaller.id1404.utils;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;

import ru.zenrenix.tmtaxicaller.id1404.gui.misc.CustomTextWatcher;

public class ViewUtils {

    /**
     * Any text change, whether typed or from setText, removes the error shown on the field.
     */
    public static void clearErrorOnEdit(final EditText edit) {
        edit.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                edit.setError(null);
            }
        });
    }

    /**
     * A blank field gets the error text and false.
     */
    public static boolean checkRequiredEdit(Context context, EditText edit, int errorStringId) {
        // The text is trimmed first, so a field of only spaces counts as blank.
        boolean filled = edit.getText().toString().trim().length() > 0;
        if (!filled)
            edit.setError(context.getString(errorStringId));
        return filled;
    }

    public static void setViewVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setViewText(Activity activity, final TextView view, final String text) {
        // runOnUiThread runs the update at once on the UI thread and posts it from any other
        // thread, so background callers may use this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    public static void setListViewWidthByContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // Each item view is built without a recycled view and measured without limits, so it
            // reports its natural width. The adapter must already be set.
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, item.getMeasuredWidth());
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Padding is added because the measured widths cover only the items. For example, items of
        // 120 and 180 px with 8 px padding on each side give a width of 196.
        params.width = width + listView.getPaddingLeft() + listView.getPaddingRight();
        listView.setLayoutParams(params);
    }
}
