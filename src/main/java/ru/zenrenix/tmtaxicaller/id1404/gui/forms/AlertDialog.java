package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.id1404.R;

/**
 * Shows one message, given as a string resource, with a single OK button.
 */
public class AlertDialog extends DialogFragment{

	int mMessageId;

	public AlertDialog() {
	}

	// The message is kept in the arguments, which the system hands to the fragment it makes again.
	public AlertDialog(int messageId) {
		Bundle args = new Bundle();
		args.putInt("messageId", messageId);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mMessageId = getArguments().getInt("messageId");

		// Use the Builder class for convenient dialog construction
		org.holoeverywhere.app.AlertDialog.Builder builder = new org.holoeverywhere.app.AlertDialog.Builder(getActivity(), R.style.AppTheme);

		builder.setMessage(mMessageId).setTitle(android.R.string.dialog_alert_title).
		// Chain together various setter methods to set the dialog
		// characteristics
		setNegativeButton(R.string.buttonOK, null);

		// Create the AlertDialog object and return it
		return builder.create();
	}	
}
