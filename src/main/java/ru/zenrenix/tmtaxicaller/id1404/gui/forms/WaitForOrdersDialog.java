/*
 * Spinner dialog that, when dismissed, tells its ExistingOrdersActivity host to create a new order
 * unless setCreateOrderAtDismiss(false) was called first. The flag starts true, so any dismissal
 * before it is cleared leads to a new order.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

import ru.zenrenix.tmtaxicaller.id1404.R;

/**
 * Shown by ExistingOrdersActivity while the orders load. Dismissed while the "create order at
 * dismiss" flag is still set, it goes on to a new order.
 */
public class WaitForOrdersDialog extends DialogFragment {

	/**
	 * Read only in onDismiss, so clearing it counts only if done before the dismiss.
	 */
	private volatile boolean mCreateOrderAtDismiss = true;

	public WaitForOrdersDialog() {
	}

	// The host is read through getActivity(), which also holds after re-creation.
	public WaitForOrdersDialog(ExistingOrdersActivity activity) {
	}

	public void setCreateOrderAtDismiss(boolean value) {
		mCreateOrderAtDismiss = value;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.waitMessage));
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The host must be an ExistingOrdersActivity or the cast throws. It is fetched before
		// super.onDismiss, and checked for null because a detached fragment has no activity.
		ExistingOrdersActivity activity = (ExistingOrdersActivity) getActivity();
		super.onDismiss(dialog);
		if (mCreateOrderAtDismiss && activity != null) {
			activity.createNewOrder();
		}
	}
}
