/*
 * Drives the registration flow end to end through Robolectric. It opens the register form from the
 * login screen or by view name, waits for its country and question spinners to load from the stub,
 * then fills the form. The terms dialog must be accepted before Next shows. Next opens the account
 * dialog, whose result is checked in the stored user, the recovery-key dialog and the next
 * activity. Other tests cover validation messages, a form whose lists failed to load, and forced
 * re-registration of a phone that already has an account, which replaces the stored user and
 * clears its medications.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.clickDialog;
import static com.pelnodor.AppTestSupport.dialogTitle;
import static com.pelnodor.AppTestSupport.string;
import static com.pelnodor.AppTestSupport.typeInDialog;
import static com.pelnodor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.stub.WebServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test builds its own screens; the stub is stopped after every test.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@After
	public void stopServer() {
		WebServiceStub.stop();
	}

	@Test
	public void registerFromLoginScreenSavesUserShowsKeyAndOpensMainTabs() {
		// With no stored user the app lands on the login screen; the form's lists then load from
		// the stub that startApp brings up.
		Activity login = AppTestSupport.startApp();
		login.findViewById(R.id.register_btn).performClick();
		// Spain is expected as the preselected country once the list has loaded.
		Activity form = openForm(AppTestSupport.nextStartedActivity());
		assertEquals("Spain", ((Spinner) form.findViewById(R.id.field_country)).getSelectedItem());

		fillForm(form);
		// The returned key is the one shown in the recovery dialog, and the stored user must carry
		// that same key.
		String key = submitAccount("ana", "secret", "secret");

		com.pelnodor.model.User user = AppTestSupport.storedUser();
		assertEquals("ana", user.getUserName());
		assertEquals("SPA", user.getCountry().getId());
		assertEquals(key, user.getRecovery());
		// Confirming the key dialog moves on to the main tabs.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formAndAccountDialogCheckTheirFields() {
		// The form is launched directly here, so the stub is started first to serve its lists.
		AppTestSupport.startServer();
		Activity form = openForm(registerIntent());
		View next = form.findViewById(R.id.next_btn);
		// Each press stops at the first field in error, in this order: answer, terms, years.
		next.performClick();
		assertEquals(string(R.string.error_register_answer_title), dialogTitle());
		((EditText) form.findViewById(R.id.field_answer)).setText("Rex");
		next.performClick();
		assertEquals(string(R.string.error_register_terms_title), dialogTitle());
		((CheckBox) form.findViewById(R.id.field_terms)).setChecked(true);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		next.performClick();
		assertEquals(string(R.string.error_register_years_title), dialogTitle());

		((EditText) form.findViewById(R.id.field_years)).setText("5");
		next.performClick();
		// An empty password raises the error dialog, and dismissing it returns to the account
		// dialog.
		account("ana", "", "");
		assertEquals(string(R.string.register_dialog_error_title), dialogTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.register_dialog_title), dialogTitle());
		// Passwords that differ give the password error, and no user is stored.
		account("ana", "one", "two");
		assertEquals(string(R.string.error_password_title), dialogTitle());
		assertNull(AppTestSupport.storedUser());
	}

	@Test
	public void formWhoseListsCouldNotLoadIsNotSent() {
		// Both list loads fail, and each shows its own unknown-error dialog, hence the wait for
		// two.
		Activity form = AppTestSupport.launch(registerIntent()); // no service: countries and questions fail
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& string(R.string.error_unknow_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count() == 2);
		fillForm(form);
		// Pressing Next on a form whose lists never loaded shows the connection error instead of
		// the account dialog.
		assertEquals(string(R.string.error_connection_title), dialogTitle());
	}

	@Test
	public void secondRegistrationOfThePhoneNeedsForceWhichClearsItsMedications() {
		Activity login = AppTestSupport.startApp();
		// The phone already has an account and a medication on the stub; logging in stores both
		// locally.
		AppTestSupport.serverAccount(AppTestSupport.PHONE_ID, "ana", "secret");
		AppTestSupport.serverMedication(AppTestSupport.PHONE_ID, "ana", "secret", "Baclofen");
		AppTestSupport.logIn(login, "ana", "secret");
		AppTestSupport.nextStartedActivity();
		waitUntil(() -> "Baclofen".equals(AppTestSupport.storedMedication()));

		fillForm(openForm(registerIntent()));
		account("bob", "other", "other");
		// A new name for the same phone is refused with the phone-exists dialog, and the stored
		// user is left unchanged.
		waitUntil(() -> string(R.string.error_phone_exists_title).equals(dialogTitle()));
		assertEquals("ana", AppTestSupport.storedUser().getUserName());
		// The negative button leads to the force dialog; accepting it registers anew, replaces the
		// stored user and clears the stored medication.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.dialog_force_register_title), dialogTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> string(R.string.register_dialog_recovery_title).equals(dialogTitle()));
		assertEquals("bob", AppTestSupport.storedUser().getUserName());
		assertNull(AppTestSupport.storedMedication());
	}

	private static Intent registerIntent() {
		// Register screen intent looked up by its view name.
		return LIViewManager.getView(RuntimeEnvironment.getApplication(), "RegisterUserView");
	}

	/** Opens the form and waits until countries and questions fill their spinners. */
	private static Activity openForm(Intent intent) {
		Activity form = AppTestSupport.launch(intent);
		// The two spinners load separately, so the wait needs both to have entries.
		waitUntil(() -> ((Spinner) form.findViewById(R.id.field_country)).getCount() > 0
				&& ((Spinner) form.findViewById(R.id.field_question)).getCount() > 0);
		return form;
	}

	/** Fills the form, accepts the terms and presses Next. */
	private static void fillForm(Activity form) {
		((EditText) form.findViewById(R.id.field_years)).setText("5");
		((EditText) form.findViewById(R.id.field_answer)).setText("Rex");
		((CheckBox) form.findViewById(R.id.field_terms)).setChecked(true);
		// Checking the terms box shows the terms dialog and hides Next until the dialog is
		// accepted.
		assertEquals(string(R.string.register_label_terms), dialogTitle());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.next_btn).getVisibility());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, form.findViewById(R.id.next_btn).getVisibility());
		form.findViewById(R.id.next_btn).performClick();
	}

	/** Fills the account dialog, presses OK and returns the restoration key it shows. */
	private static String submitAccount(String name, String password, String repeat) {
		account(name, password, repeat);
		waitUntil(() -> string(R.string.register_dialog_recovery_title).equals(dialogTitle()));
		// Key read from the label inside the latest dialog.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recovery_label)).getText().toString();
	}

	private static void account(String name, String password, String repeat) {
		// Requires the account dialog to be showing, and doesn't wait for the outcome after OK.
		assertEquals(string(R.string.register_dialog_title), dialogTitle());
		typeInDialog(R.id.username_field, name);
		typeInDialog(R.id.password_field, password);
		typeInDialog(R.id.repeat_password_field, repeat);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}
}
