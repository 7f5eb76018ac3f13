/*
 * Covers sign-in and profile editing through the login, code-confirmation and profile screens
 * against mService, which records the code sent to each phone. lastSmsRequest writes ApiWrapper's
 * private static request time, so each test decides whether a new code may be requested; tests
 * that need a code sent start with null. Success is checked through the stored auth token and
 * through authorized, which asks ApiWrapper asynchronously and waits for its answer.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ConfirmAuthenticationActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.LoginActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.id1404.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class SignInTest extends AppTestCase {
	/**
	 * Reads the same settings store through the application context that the screens use.
	 */
	private final SettingsProvider mSettings = new SettingsProvider(RuntimeEnvironment.getApplication());

	/** The host's reset sets every Date static to now; a new process has sent no SMS request yet. */
	private static void lastSmsRequest(Date time) throws Exception {
		Field field = ApiWrapper.class.getDeclaredField("mLastSmsRequestTime");
		field.setAccessible(true);
		// The null target works because the field is static.
		field.set(null, time);
	}

	private static EditText edit(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private boolean authorized() {
		// A one-element array lets the callback lambda store its answer; null means no answer has
		// arrived yet.
		final Boolean[] result = new Boolean[1];
		ApiWrapper.isAuthorized(RuntimeEnvironment.getApplication(), value -> result[0] = value);
		// Gives false if no answer comes within 10 s; otherwise it unboxes the answer.
		return mHost.until(() -> result[0] != null, 10000) && result[0];
	}

	private ConfirmAuthenticationActivity confirm(String code) {
		ConfirmAuthenticationActivity confirm = mHost.top(ConfirmAuthenticationActivity.class);
		edit(confirm, R.id.codeEdit).setText(code);
		confirm.handleCommit(null);
		return confirm;
	}

	@Test
	public void signInWithTheSentCode() throws Exception {
		lastSmsRequest(null);
		String phone = "+7 (916) 550-00-01";
		LoginActivity login = (LoginActivity) mHost.start(LoginActivity.class);
		edit(login, R.id.userNameEdit).setText("Анна");
		// Only digits are typed; the field's mask must produce the formatted number shown in the
		// profile info.
		edit(login, R.id.phoneNumberEdit).setText("9165500001");
		login.handleCommit(null);
		assertTrue(mHost.until(() -> mHost.top() instanceof ConfirmAuthenticationActivity, 10000));
		assertEquals("Имя: Анна\nТелефон: " + phone, Host.texts(mHost.top().findViewById(R.id.profileInfo)));
		confirm(mService.lastCode(phone));
		// A null top means every activity finished after the confirmation.
		assertTrue(mHost.until(() -> mHost.top() == null, 10000));
		assertFalse(mSettings.getAuthToken().isEmpty());
		assertTrue(authorized());
	}

	@Test
	public void editPhoneFromMenuAndConfirm() throws Exception {
		lastSmsRequest(null);
		String phone = "+7 (916) 550-00-02", newPhone = "+7 (916) 550-00-12";
		signIn("Борис", phone);
		Activity map = mHost.start(NewOrderMapActivity.class);
		// mMenu is private in TaxiCallerActivity and is read by reflection, so the profile item
		// can be run without a toolbar click.
		Field menuField = TaxiCallerActivity.class.getDeclaredField("mMenu");
		menuField.setAccessible(true);
		((Menu) menuField.get(map)).performIdentifierAction(R.id.editProfile, 0);
		assertTrue(mHost.until(() -> mHost.top() instanceof EditProfileActivity, 10000));
		EditProfileActivity edit = mHost.top(EditProfileActivity.class);
		edit(edit, R.id.phoneNumberEdit).setText("9165500012");
		edit.handleCommit(null);
		// Changing the phone asks first in a dialog. Accepting it leads to code confirmation and
		// clears the token until the new code is confirmed.
		assertTrue(mHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(mHost.until(() -> mHost.top() instanceof ConfirmAuthenticationActivity, 10000));
		assertEquals("", mSettings.getAuthToken());
		confirm(mService.lastCode(newPhone));
		// After confirmation the same profile screen is back on top and the new number is saved.
		assertTrue(mHost.until(() -> mHost.top() == edit, 10000));
		assertTrue(mHost.until(() -> "Данные изменены".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(newPhone, mSettings.getPhoneNumber());
		assertTrue(authorized());
	}

	@Test
	public void profileWithoutChangeSaysSoAndANameChangeAsksNothing() throws Exception {
		lastSmsRequest(null);
		String phone = "+7 (916) 550-00-06";
		signIn("Дина", phone);
		EditProfileActivity edit = (EditProfileActivity) mHost.start(EditProfileActivity.class);
		// Committing without changes only shows a toast. A name change then goes straight to
		// confirmation without the new-phone dialog, saves the name and still clears the token.
		edit.handleCommit(null);
		assertTrue(mHost.until(() -> "Данные не изменились".equals(ShadowToast.getTextOfLatestToast()), 10000));
		edit(edit, R.id.userNameEdit).setText("Дина Ивановна");
		edit.handleCommit(null);
		assertTrue(mHost.until(() -> mHost.top() instanceof ConfirmAuthenticationActivity, 10000));
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(Host.texts(dialog.getWindow().getDecorView()).contains("Новый номер телефона"));
		assertEquals("Дина Ивановна", mSettings.getUserName());
		assertEquals("", mSettings.getAuthToken());
	}

	@Test
	public void emptyFieldsAndBlankCodeShowTheirErrors() throws Exception {
		lastSmsRequest(null);
		LoginActivity login = (LoginActivity) mHost.start(LoginActivity.class);
		login.handleCommit(null);
		assertEquals("Введите имя", edit(login, R.id.userNameEdit).getError().toString());
		assertEquals("Введите номер телефона", edit(login, R.id.phoneNumberEdit).getError().toString());
		edit(login, R.id.userNameEdit).setText("А");
		assertNull(edit(login, R.id.userNameEdit).getError());
		// After 300 ms the login screen must still be on top, so the field errors block moving on.
		mHost.run(300);
		assertTrue(mHost.top() == login);

		Activity confirm = mHost.start(ConfirmAuthenticationActivity.class);
		// A code of one space counts as blank.
		confirm(" ");
		assertEquals("Введите код подтверждения", edit(confirm, R.id.codeEdit).getError().toString());
	}

	@Test
	public void secondCodeRequestWithinThreeMinutesSaysWhenItCanBe() throws Exception {
		String phone = "+7 (916) 550-00-03";
		mSettings.setUserName("Вера");
		mSettings.setPhoneNumber(phone);
		ConfirmAuthenticationActivity confirm = (ConfirmAuthenticationActivity) mHost.start(ConfirmAuthenticationActivity.class);
		// A request 50 s ago leaves 180 − 50 = 130 s of the three minutes, shown as 2 min 10 s,
		// and no code is sent.
		lastSmsRequest(new Date(System.currentTimeMillis() - 50000));
		confirm.handleSendCodeAgain(null);
		assertTrue(mHost.until(() -> "Новый код можно запросить через 2 мин 10 с".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(mService.lastCode(phone));

		// A request 180 s ago means the wait is over, so a new code is sent.
		lastSmsRequest(new Date(System.currentTimeMillis() - 180000));
		confirm.handleSendCodeAgain(null);
		assertTrue(mHost.until(() -> "Код подтверждения отправлен по SMS".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(mService.lastCode(phone) != null);
	}

	@Test
	public void phoneMaskAndCleanNumber() {
		LoginActivity login = (LoginActivity) mHost.start(LoginActivity.class);
		EditText phone = edit(login, R.id.phoneNumberEdit);
		// The letter is dropped and the mask stops after ten digits: 9165500004 is kept and the
		// trailing 99 is ignored.
		for (char key : "9a16550000499".toCharArray())
			phone.append(String.valueOf(key));
		assertEquals("+7 (916) 550-00-04", phone.getText().toString());
		// The plus is URL-encoded as %2B and formatting is removed; a number starting with 8 keeps
		// its 8.
		assertEquals("%2B79165500004", StringUtils.cleanPhoneNumber(phone.getText().toString()));
		assertEquals("89165500004", StringUtils.cleanPhoneNumber("8 (916) 550-00-04"));
	}

	@Test
	public void serviceErrorsShownAsTheirMessages() throws Exception {
		lastSmsRequest(null);
		String phone = "+7 (916) 550-00-05";
		mSettings.setUserName("Глеб");
		mSettings.setPhoneNumber(phone);
		ConfirmAuthenticationActivity confirm = (ConfirmAuthenticationActivity) mHost.start(ConfirmAuthenticationActivity.class);
		confirm.handleSendCodeAgain(null);
		assertTrue(mHost.until(() -> mService.lastCode(phone) != null, 10000));
		String code = mService.lastCode(phone);
		// Picks a code that cannot equal the real one, so the wrong-code message is certain.
		confirm(code.equals("0000") ? "1111" : "0000");
		assertTrue(mHost.until(() -> "Неверный код подтверждения".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Ages the recorded codes by 11 minutes. The correct code must then be refused as expired,
		// the screen must stay on top and the token must stay empty.
		mService.ageCodes(11 * 60 * 1000);
		confirm(code);
		assertTrue(mHost.until(() -> "Код подтверждения устарел, запросите новый".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(mHost.top() == confirm);
		assertEquals("", mSettings.getAuthToken());
	}
}
