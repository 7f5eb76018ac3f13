/*
 * Asks for confirmation before an order is rejected. The reject button closes the dialog and calls
 * OrderInfoActivity.rejectOrder; the other button only closes it.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.id1404.R;

public class ConfirmOrderRejectDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new org.holoeverywhere.app.AlertDialog.Builder(getActivity(), R.style.AppTheme).setTitle(R.string.confirmationTitle).setMessage(R.string.confirmOrderRejectMessage)
				.setPositiveButton(R.string.rejectButton, new DialogInterface.OnClickListener() {

					@Override
		            public void onClick(DialogInterface dialog, int which) {

						// Closes the dialog, then calls the host, which must be an
						// OrderInfoActivity for the cast to succeed.
						dismiss();
						
						((OrderInfoActivity)getActivity()).rejectOrder();
					}

				}).setNegativeButton(R.string.noRejectButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dismiss();
					}
				}).create();
	}
}
