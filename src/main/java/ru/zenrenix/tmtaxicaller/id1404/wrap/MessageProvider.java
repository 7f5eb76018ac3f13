/*
 * Turns string resources and API error codes into toasts or the error screen. showError maps each
 * known ApiConst code to a string through showMessage and sends any other code to ErrorActivity.
 * Both paths post to the main looper, so network threads can call them.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ErrorActivity;

/**
 * Shows messages on the main thread, whatever thread calls.
 */
public class MessageProvider
{
	public static void showMessage(final Context context, final int stringId, final Object... args)
	{
		// Each call makes a new Handler on the main looper. The args are captured now, and the
		// string is formatted when the toast runs.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, context.getString(stringId, args), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Known codes get their own message. Any other code opens the error screen with the
	 * service's description.
	 */
	public static void showError(final Context context, int code, final JSONObject data)
	{
		switch (code)
		{
			case ApiConst.NETWORK_ERROR:
				showMessage(context, R.string.errorNetwork);
				break;
			case ApiConst.AUTH_ERROR:
				showMessage(context, R.string.errorAuth);
				break;
			case ApiConst.INVALID_PHONE_NUMBER:
				showMessage(context, R.string.errorInvalidPhone);
				break;
			case ApiConst.INVALID_AUTH_CODE:
				showMessage(context, R.string.errorInvalidCode);
				break;
			case ApiConst.TOO_OLD_AUTH_CODE:
				showMessage(context, R.string.errorTooOldCode);
				break;
			default:
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						// optString gives an empty description when the field is absent. In this
						// default case data itself must not be null.
						ErrorActivity.ShowError(context, data.optString(ApiConst.DESCRIPTION_FIELD));
					}
				});
		}
	}
}
