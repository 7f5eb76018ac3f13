/*
 * Limits a phone field to digits placed into a mask string from resources, where each '#' is a
 * digit slot and every other character is a literal the filter inserts itself. Each insertion is
 * rebuilt: the current text is laid over the mask, literals up to the next slot are added, and
 * each typed digit goes into a slot. setupPhoneEdit must run before any filtering, because it sets
 * the static mask that filter reads.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.misc;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import org.holoeverywhere.widget.EditText;

import ru.zenrenix.tmtaxicaller.id1404.R;

/*
* PhoneNumberWatcher allow user to enter phone into edit text.
* When user works with editText, then editText changes text
* This class will change text only for digits.
* Some typed symbols will ignore at all
*/

public class PhoneNumberWatcher implements InputFilter {

    /**
     * Static, so every field shares the mask of the most recent setupPhoneEdit call.
     */
    public static String phoneMask = null;

    public static void setupPhoneEdit(final EditText phoneEdit) {
        phoneMask = phoneEdit.getContext().getString(R.string.phone_mask);
        phoneEdit.setFilters(new InputFilter[]{new PhoneNumberWatcher()});

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && phoneEdit.getEditableText().toString().length() == 0) {
                    // Running the empty field through the filter inserts the mask's leading
                    // literals, up to its first '#'.
                    phoneEdit.setText("");
                }
                // Posted so the cursor moves to the end after the focus change has been handled.
                phoneEdit.post(new Runnable() {

                    @Override
                    public void run() {
                        phoneEdit.setSelection(phoneEdit.getText().toString().length());
                    }
                });
            }
        });
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // toCharArray returns a new array, so laying the text over it leaves phoneMask unchanged.
        char[] fullPhone = phoneMask.toCharArray();
        String text = dest.toString();
        // Once the text fills the mask, every further insertion is dropped.
        if (text.length() >= fullPhone.length) return "";
        // Pure deletions are allowed unchanged.
        if (source.length() == 0 && dend - dstart != 0) return "";
        int destIndex = 0;

        // Assumes insertion at the end: the existing text fills the first mask positions.
        for (int i = 0; i < text.length(); i++) {
            fullPhone[i] = text.charAt(i);
        }
        destIndex = text.length();
        String resultString = "";
        int fullPhoneIndex;
        while (destIndex < fullPhone.length) {
            if (fullPhone[destIndex] == '#') break;
            resultString += fullPhone[destIndex];
            destIndex++;
        }
        // For example, with a mask such as "(##)", dest "(" and typed "12", this loop yields "12"
        // and the loop below adds ")", which gives "(12)". Characters that are not digits are
        // dropped.
        for (int i = start; i < end; i++) {
            fullPhoneIndex = destIndex;
            while (fullPhoneIndex < fullPhone.length) {
                if (fullPhone[fullPhoneIndex] == '#') break;
                resultString += fullPhone[fullPhoneIndex];
                fullPhoneIndex++;
            }
            if ('0' <= source.charAt(i) && source.charAt(i) <= '9') {
                resultString += source.charAt(i);
            }
            destIndex = fullPhoneIndex + 1;
        }
        // Literals after the last filled slot are appended, so the cursor ends just before the
        // next digit slot.
        while (destIndex < fullPhone.length) {
            if (fullPhone[destIndex] == '#') break;
            resultString += fullPhone[destIndex];
            destIndex++;
        }
        return resultString;
    }
}
