/*
 * Collects the user name and phone number, saves them, and starts authorization. The screen closes
 * once authorization reports success. setupControls fills the fields from the stored settings.
 * handleCommit validates the fields, saves them, and calls startAuth. On success, startAuth's
 * listener requests the auth code. The result comes back in onActivityResult under AUTH_REQUEST.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.widget.EditText;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.PhoneNumberWatcher;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class LoginActivity extends TaxiCallerActivity {

	/**
	 * Created once with the activity as its context and shared by setupControls and handleCommit.
	 */
	private final SettingsProvider mSettingsProvider = new SettingsProvider(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setupControls();

	}

	private void setupControls() {
		EditText userNameEdit = (EditText) findViewById(R.id.userNameEdit);
		userNameEdit.setText(mSettingsProvider.getUserName());
		ViewUtils.clearErrorOnEdit(userNameEdit);
		EditText phoneNumberEdit = (EditText) findViewById(R.id.phoneNumberEdit);
		phoneNumberEdit.setText(mSettingsProvider.getPhoneNumber());
		PhoneNumberWatcher.setupPhoneEdit(phoneNumberEdit);
	}

	@Override
	protected void addMenuItems(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.login, menu);
	}

	public void handleCommit(MenuItem menuItem) {
		EditText userNameEdit = (EditText) findViewById(R.id.userNameEdit);
		EditText phoneNumberEdit = (EditText) findViewById(R.id.phoneNumberEdit);
		// Both checks are run before the test, unlike the short-circuiting form. Two empty fields
		// can therefore show their error messages at the same time.
		boolean userNameChecked = ViewUtils.checkRequiredEdit(this, userNameEdit, R.string.errorNeedSetUserName);
		boolean phoneChecked = ViewUtils.checkRequiredEdit(this, phoneNumberEdit, R.string.errorNeedSetPhoneNumber);

		if (userNameChecked && phoneChecked) {
			String phoneNumber = phoneNumberEdit.getText().toString();
			// The values are saved before startAuth. onTooOftenSmsQuery does nothing here, so the
			// saved values stay even in that case.
			mSettingsProvider.setPhoneNumber(phoneNumber);
			String userName = userNameEdit.getText().toString();
			mSettingsProvider.setUserName(userName);
			ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {

				@Override
				public boolean onSuccess() {
					ApiWrapper.requestAuthCode(LoginActivity.this);
					return true;
				}

				@Override
				public void onTooOftenSmsQuery() {
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login screen closes only on RESULT_OK for AUTH_REQUEST.
		if (requestCode == ActivityUtils.AUTH_REQUEST && resultCode == RESULT_OK) {
			finish();
		}
	}
}
