/*
 * Second step of sign-in. It shows the saved user name and phone number, takes the confirmation
 * code and passes it to ApiWrapper.finishAuth. The activity finishes with RESULT_OK after a
 * successful confirmation, or with NEED_EDIT_PROFILE when the user chooses to change the profile,
 * so the caller can tell the two outcomes apart.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class ConfirmAuthenticationActivity extends TaxiCallerActivity {

	/**
	 * RESULT_FIRST_USER is the first result code left for app use, so it cannot clash with
	 * RESULT_OK or RESULT_CANCELED.
	 */
	public final static int NEED_EDIT_PROFILE = RESULT_FIRST_USER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_authentication);

		// Отобразить информацию о профиле.
		SettingsProvider settings = new SettingsProvider(this);
		TextView profileInfo = (TextView) findViewById(R.id.profileInfo);
		profileInfo.setText(getString(R.string.profileInfoText, settings.getUserName(), settings.getPhoneNumber()));
	}

	@Override
	protected void addMenuItems(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.login, menu);
	}

	public void handleCommit(MenuItem menuItem) {

		EditText codeEdit = (EditText) findViewById(R.id.codeEdit);
		// A blank or whitespace-only code shows an error on the field, and nothing is sent.
		if (codeEdit.getEditableText().toString().trim().length() == 0) {
			codeEdit.setError(getString(R.string.errorNeedSetConfirmationCode));
		} else {
			ApiWrapper.finishAuth(this, codeEdit.getText().toString(), new ApiWrapper.FinishAuthListener() {

				@Override
				public boolean onSuccess() {
					// Аутентификация завершена.
					setResult(RESULT_OK);
					finish();
					return true;
				}
			});
		}
	}

	/**
	 * No listener is passed to startAuth, so nothing here reacts to the resend result.
	 */
	public void handleSendCodeAgain(View view) {

		// Повторно запросить код подтверждения.
		ApiWrapper.startAuth(this, null);
	}

	public void handleEditProfile(View view) {

		setResult(NEED_EDIT_PROFILE);
		finish();
	}
}
