/*
 * Base TextWatcher with empty before-change and on-change callbacks, which leaves only
 * afterTextChanged for subclasses to write, as ViewUtils.clearErrorOnEdit does.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.misc;

import android.text.TextWatcher;

/**
 * A TextWatcher whose subclasses implement only afterTextChanged.
 */
public abstract class CustomTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
