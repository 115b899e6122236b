/*
 * Drives the login dialogs end to end against the stubbed server. A good login stores the user,
 * opens the main tabs and brings down the account's medications. Empty or wrong credentials lead
 * through a security question to a new user name and password. An account registered to another
 * phone id asks for its restoration key. Each test seeds the server with an account, then follows
 * which dialog is showing by its title.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.PHONE_ID;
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
import android.widget.TextView;

import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.model.User;
import com.pelnodor.stub.WebServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void stopServer() {
		WebServiceStub.stop();
	}

	@Test
	public void loginSavesUserBringsMedicationsAndOpensMainTabs() {
		Activity login = AppTestSupport.startApp();
		// The account is tied to PHONE_ID, the id this device reports, so no restoration key is
		// asked.
		AppTestSupport.serverAccount(PHONE_ID, "ana", "secret");
		AppTestSupport.serverMedication(PHONE_ID, "ana", "secret", "Baclofen");

		AppTestSupport.logIn(login, "ana", "secret");
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		User user = AppTestSupport.storedUser();
		assertEquals("ana", user.getUserName());
		assertEquals("secret", user.getPassword());
		// The medication list is fetched after the main screen opens and stored asynchronously, so
		// it is polled rather than asserted at once.
		waitUntil(() -> "Baclofen".equals(AppTestSupport.storedMedication()));
	}

	@Test
	public void emptyOrWrongCredentialsThenForgotLeadsThroughQuestionToNewCredentials() {
		Activity login = AppTestSupport.startApp();
		AppTestSupport.serverAccount(PHONE_ID, "ana", "secret");

		// Empty fields are refused before any request, so the error dialog is already there; its
		// positive button returns to the login dialog.
		AppTestSupport.logIn(login, "", "");
		assertEquals(string(R.string.error_credentials_title), dialogTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.login_dialog_title), dialogTitle());

		// A wrong password needs a server reply, hence the wait; the negative button on the error
		// dialog starts the forgotten-password path.
		AppTestSupport.logIn(login, "ana", "wrong");
		waitUntil(() -> string(R.string.error_credentials_title).equals(dialogTitle()));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		waitUntil(() -> string(R.string.dialog_qa_title).equals(dialogTitle()));
		assertEquals("In which city were you born?", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.field_question)).getText().toString());
		answer("Paris");
		// The title only has to end with the error-answer title, so it may carry text in front; OK
		// reopens the question for a new answer.
		waitUntil(() -> dialogTitle().endsWith(string(R.string.error_answer_title)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		answer("Madrid");
		// A right answer opens the new-credentials dialog, recognised by its repeat-password
		// field.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.repeat_password_field) != null);

		typeInDialog(R.id.username_field, "anna");
		typeInDialog(R.id.password_field, "new");
		// Passwords that differ are refused with error_password_message, and every field is typed
		// again after OK.
		typeInDialog(R.id.repeat_password_field, "other");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_password_message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		typeInDialog(R.id.username_field, "anna");
		typeInDialog(R.id.password_field, "new");
		typeInDialog(R.id.repeat_password_field, "new");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		assertEquals("new", AppTestSupport.storedUser().getPassword());
		assertEquals("anna", AppTestSupport.storedUser().getUserName());
	}

	@Test
	public void unknownPhoneAsksForRestorationKeyAndMovesTheAccount() {
		Activity login = AppTestSupport.startApp();
		// The account belongs to a different phone id; serverAccount returns the restoration key
		// that moves it to this device.
		String key = AppTestSupport.serverAccount("other-phone", "ana", "secret");

		AppTestSupport.logIn(login, "ana", "secret");
		restorationKey("WRONGKEY");
		waitUntil(() -> string(R.string.error_restoration_title).equals(dialogTitle()));
		// A refused key stores no user on the device.
		assertNull(AppTestSupport.storedUser());

		clickDialog(AlertDialog.BUTTON_POSITIVE);
		AppTestSupport.logIn(login, "ana", "secret");
		restorationKey(key);
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		assertEquals("ana", AppTestSupport.storedUser().getUserName());
	}

	/**
	 * Types an answer into the security-question dialog and submits it; the first line fails fast
	 * if some other dialog is showing.
	 */
	private static void answer(String text) {
		assertEquals(string(R.string.dialog_qa_title), dialogTitle());
		typeInDialog(R.id.field_answer, text);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Waits for the unknown-phone dialog, whose own view is the TextView the key is typed into,
	 * then submits the key.
	 */
	private static void restorationKey(String key) {
		waitUntil(() -> string(R.string.error_unknow_phone_title).equals(dialogTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(dialog).getView()).setText(key);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}
}
