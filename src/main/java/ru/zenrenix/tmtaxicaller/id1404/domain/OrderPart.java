/*
 * The contract each order row implements: a layout to inflate, control binding, a title,
 * visibility, a string-info flag and a refresh.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.view.View;

public interface OrderPart {
	int getLayoutId();

	void setupControlsChangeListeners(View view);

	String getTitle();
	
	/**
	 * Поддерживает ли представление строкового значения.
	 **/
	boolean supportsStringInfo();

	boolean isVisible();

	void refreshControls();
}
