/*
 * Shows the about screen with an up button in the action bar.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.id1404.R;

public class AboutActivity extends TaxiCallerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Отобразить кнопку возврата на начальный экран.
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_about);
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}
}
