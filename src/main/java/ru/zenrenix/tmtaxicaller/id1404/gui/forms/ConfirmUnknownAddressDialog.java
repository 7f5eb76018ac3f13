/*
 * Shows a confirmation with a message chosen by the caller, placed at the bottom of the screen.
 * Continue closes it and calls confirmUnknownAddress on the host activity, which must implement
 * ConfirmUnknownAddressListener. Cancel only closes it.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.id1404.R;

public class ConfirmUnknownAddressDialog extends DialogFragment{

	private int mMessageResource;
	
	/**
	 * Used when the system makes the fragment again; the message then comes from the saved
	 * arguments.
	 */
	public ConfirmUnknownAddressDialog(){
	}
	
	// The message is kept in the arguments, which the system hands to the fragment it makes again.
	public ConfirmUnknownAddressDialog(int messageResource){
		Bundle args = new Bundle();
		args.putInt("messageResource", messageResource);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments returns null if only the no-argument constructor was used, so callers need
		// the int constructor.
		mMessageResource = getArguments().getInt("messageResource");
		Dialog dialog = new org.holoeverywhere.app.AlertDialog.Builder(getActivity(), R.style.AppTheme).setTitle(R.string.confirmationTitle).setMessage(mMessageResource)
				.setPositiveButton(R.string.continueButton, new DialogInterface.OnClickListener() {

					@Override
		            public void onClick(DialogInterface dialog, int which) {

						// Closes first, then notifies the host.
						dismiss();
						
						((ConfirmUnknownAddressListener)getActivity()).confirmUnknownAddress();
					}

				}).setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dismiss();
					}
				}).create();
		
        // Show the dialog at the bottom without dimming the screen behind it.
        WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
        WMLP.gravity = Gravity.BOTTOM;
        // Clears only the dim flag and keeps every other window flag.
        WMLP.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(WMLP);
        
        return dialog;
	}
}
