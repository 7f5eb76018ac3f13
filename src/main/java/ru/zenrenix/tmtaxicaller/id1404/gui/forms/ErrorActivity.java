/*
 * Shows an error text passed in by ShowError and lets the user email it to the office. ShowError
 * puts the message into an intent extra. onCreate reads that extra and hands it to setupControls.
 * setupControls displays the text, asks OfficeInfoCache for the office email in the background,
 * and wires the send button to build a mail intent.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OfficeInfoCache;

public class ErrorActivity extends TaxiCallerActivity {

	private static final String ERROR_MESSAGE_KEY = "ErrorMessage";

	/**
	 * Stays null until the OfficeInfoCache listener delivers an address. A click before that sends
	 * a recipient array that holds null.
	 */
	private String mEmail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		// Needs the extras bundle that ShowError attaches. Without any extras, getExtras() returns
		// null and this line throws.
		String errorMessage = getIntent().getExtras().getString(ERROR_MESSAGE_KEY);
		setupControls(errorMessage);
	}

	private void setupControls(final String errorMessage) {
		TextView errorInfo = (TextView) findViewById(R.id.errorInfo);
		errorInfo.setText(getString(R.string.errorInfo, errorMessage));
		OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
		infoProvider.get(new ApiWrapper.OfficeInfoListener() {

			@Override
			public void onResult(String officeName, String officePhoneNumber, String officeSite, String officeEmail,
					String message, String officeRates) {
				mEmail = officeEmail;
			}
		});
		Button sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail });
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.apiErrorSubject));
				i.putExtra(Intent.EXTRA_TEXT, errorMessage);
				// message/rfc822 is the MIME type for mail messages, so the chooser offers email
				// apps.
				i.setType("message/rfc822");
				startActivity(i);
				// The error screen closes once the send intent is started.
				finish();
			}
		});
	}

	public static void ShowError(Context context, String errorMessage) {
		Intent intent = new Intent(context, ErrorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(ERROR_MESSAGE_KEY, errorMessage);
		intent.putExtras(bundle);
		// NEW_TASK is required when the context passed in is not an Activity, for example an
		// application or service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
