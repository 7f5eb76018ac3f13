/*
 * Lets the user change the stored user name and phone number, then starts authorization again
 * under the new data. setupControls fills both fields from SettingsProvider. handleCommit
 * validates the fields and compares them with the stored values: a changed phone number opens
 * ConfirmChangeProfileDialog, a change to the name only calls confirmChangeProfile directly, and
 * no change just shows a message. confirmChangeProfile saves the new values, clears the auth token
 * and starts authorization. A successful result coming back under AUTH_REQUEST is reported in
 * onActivityResult.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.widget.EditText;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.PhoneNumberWatcher;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class EditProfileActivity extends TaxiCallerActivity {

	private EditText mUserNameEdit;
	private EditText mPhoneNumberEdit;

	public static void show(Context context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_edit_profile);
		setupControls();
	}

	private void setupControls() {
		SettingsProvider settingsProvider = new SettingsProvider(this);
		mUserNameEdit = (EditText) findViewById(R.id.userNameEdit);
		mUserNameEdit.setText(settingsProvider.getUserName());
		ViewUtils.clearErrorOnEdit(mUserNameEdit);
		mPhoneNumberEdit = (EditText) findViewById(R.id.phoneNumberEdit);
		mPhoneNumberEdit.setText(settingsProvider.getPhoneNumber());
		PhoneNumberWatcher.setupPhoneEdit(mPhoneNumberEdit);
		// Focus goes to the name field, since both fields were just filled from settings.
		mUserNameEdit.requestFocus();
	}

	@Override
	protected void addMenuItems(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_profile, menu);
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.id.editProfile;
	}

	public void handleCommit(MenuItem item) {
		SettingsProvider settingsProvider = new SettingsProvider(this);
		// Both values are read before validation. The checks below work on the same widgets, so
		// the order makes no difference.
		String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();
		String newUserName = mUserNameEdit.getEditableText().toString();
		// The && short-circuits. If the name is empty, the phone check never runs, so only the
		// name error appears until the name is filled in.
		if (ViewUtils.checkRequiredEdit(this, mUserNameEdit, R.string.errorNeedSetUserName)
				&& ViewUtils.checkRequiredEdit(this, mPhoneNumberEdit, R.string.errorNeedSetPhoneNumber)) {
			// Both numbers pass through StringUtils.cleanPhoneNumber first, so only a difference
			// between the cleaned forms counts as a phone change.
			if (!StringUtils.cleanPhoneNumber(newPhoneNumber).equals(
					StringUtils.cleanPhoneNumber(settingsProvider.getPhoneNumber()))) {
				new ConfirmChangeProfileDialog().show(getSupportFragmentManager());
			} else if (!newUserName.equals(settingsProvider.getUserName())) {
				confirmChangeProfile();
			} else {
				MessageProvider.showMessage(this, R.string.dataNotChanged);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success is reported only for AUTH_REQUEST with RESULT_OK.
		if (requestCode == ActivityUtils.AUTH_REQUEST && resultCode == RESULT_OK) {
			MessageProvider.showMessage(this, R.string.dataChangedSuccessfully);
		}
	}

	public void confirmChangeProfile() {
		final SettingsProvider settingsProvider = new SettingsProvider(this);
		// The old values are kept so that onTooOftenSmsQuery can put them back.
		final String oldUserName = settingsProvider.getUserName();
		final String oldPhoneNumber = settingsProvider.getPhoneNumber();
		final String newUserName = mUserNameEdit.getEditableText().toString();
		final String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();
		// The new values and an empty token are written before startAuth runs, so the auth call
		// works with the new data.
		settingsProvider.setUserName(newUserName);
		settingsProvider.setPhoneNumber(newPhoneNumber);
		settingsProvider.setAuthToken("");
		ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
			@Override
			public boolean onSuccess() {
				ApiWrapper.requestAuthCode(EditProfileActivity.this);
				return true;
			}

			@Override
			public void onTooOftenSmsQuery() {
				// Restores the name and phone captured before the change.
				settingsProvider.setUserName(oldUserName);
				settingsProvider.setPhoneNumber(oldPhoneNumber);
			}
		});
	}
}
