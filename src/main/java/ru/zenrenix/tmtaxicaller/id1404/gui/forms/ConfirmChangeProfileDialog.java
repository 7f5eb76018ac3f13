/*
 * Asks the user to confirm that changing the profile needs a new authorization. Continue closes
 * the dialog and calls EditProfileActivity.confirmChangeProfile; Cancel only closes it.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.id1404.R;

public class ConfirmChangeProfileDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new org.holoeverywhere.app.AlertDialog.Builder(getActivity(), R.style.AppTheme).setTitle(R.string.confirmationTitle).setMessage(R.string.confirmNewAuthorizationMessage)
				.setPositiveButton(R.string.continueButton, new DialogInterface.OnClickListener() {

					@Override
		            public void onClick(DialogInterface dialog, int which) {

						// Closes the dialog, then hands off to the host, which must be an
						// EditProfileActivity for the cast to succeed.
						dismiss();
						
						((EditProfileActivity)getActivity()).confirmChangeProfile();
					}

				}).setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dismiss();
					}
				}).create();
	}
}
