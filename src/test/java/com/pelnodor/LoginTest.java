package com.pelnodor;

import static com.pelnodor.AppTestSupport.PHONE_ID;
import static com.pelnodor.AppTestSupport.clickDialog;
import static com.pelnodor.AppTestSupport.dialogTitle;
import static com.pelnodor.AppTestSupport.string;
import static com.pelnodor.AppTestSupport.typeInDialog;
import static com.pelnodor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.TextView;

import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.model.Medication;
import com.pelnodor.model.User;
import com.pelnodor.stub.WebServiceStub;
import com.quavilio.commons.db.DBManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void stopServer() {
		WebServiceStub.stop();
	}

	@Test
	public void loginSavesUserBringsMedicationsAndOpensMainTabs() throws Exception {
		Activity login = AppTestSupport.startApp();
		account(PHONE_ID, "ana", "secret");
		medication(PHONE_ID, "ana", "secret", "Baclofen");

		login(login, "ana", "secret");
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		User user = AppTestSupport.storedUser();
		assertEquals("ana", user.getUserName());
		assertEquals("secret", user.getPassword());
		assertEquals("Baclofen", medicationName());
	}

	@Test
	public void emptyOrWrongCredentialsThenForgotLeadsThroughQuestionToNewCredentials() throws Exception {
		Activity login = AppTestSupport.startApp();
		account(PHONE_ID, "ana", "secret");

		login(login, "", "");
		assertEquals(string(R.string.error_credentials_title), dialogTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.login_dialog_title), dialogTitle());

		login(login, "ana", "wrong");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == 0);
		assertEquals(string(R.string.error_credentials_title), dialogTitle());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		waitUntil(() -> string(R.string.dialog_qa_title).equals(dialogTitle()));
		assertEquals("In which city were you born?", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.field_question)).getText().toString());
		answer("Paris");
		waitUntil(() -> dialogTitle().endsWith(string(R.string.error_answer_title)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		answer("Madrid");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.repeat_password_field) != null);

		typeInDialog(R.id.username_field, "anna");
		typeInDialog(R.id.password_field, "new");
		typeInDialog(R.id.repeat_password_field, "other");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_password_message), String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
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
	public void unknownPhoneAsksForRestorationKeyAndMovesTheAccount() throws Exception {
		Activity login = AppTestSupport.startApp();
		String key = account("other-phone", "ana", "secret");

		login(login, "ana", "secret");
		restorationKey("WRONGKEY");
		waitUntil(() -> string(R.string.error_restoration_title).equals(dialogTitle()));
		assertNull(AppTestSupport.storedUser());

		clickDialog(AlertDialog.BUTTON_POSITIVE);
		login(login, "ana", "secret");
		restorationKey(key);
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		assertEquals("ana", AppTestSupport.storedUser().getUserName());
	}

	/** Presses the login screen's button and fills the login dialog. */
	private static void login(Activity screen, String name, String password) {
		screen.findViewById(R.id.login_btn).performClick();
		assertEquals(string(R.string.login_dialog_title), dialogTitle());
		typeInDialog(R.id.username_field, name);
		typeInDialog(R.id.password_field, password);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	private static void answer(String text) {
		assertEquals(string(R.string.dialog_qa_title), dialogTitle());
		typeInDialog(R.id.field_answer, text);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	private static void restorationKey(String key) {
		waitUntil(() -> string(R.string.error_unknow_phone_title).equals(dialogTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(key);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/** An account on the server for a phone, as that phone registers it; returns its restoration key. */
	private static String account(String phone, String name, String password) throws Exception {
		return new JSONObject(AppTestSupport.post("/account/register", "username", name, "force", "false", "phoneid", phone, "password", password,
				"born_year", "1970", "country", "SPA", "gender", "f", "ms_year", "2015", "question_id", "2", "answer", "Madrid", "tsp", "1",
				"token", password + "1" + MSApplication.SECRET_KEY + phone, "push_id", "", "os", "android")).getString("recovery");
	}

	private static void medication(String phone, String name, String password, String medication) {
		AppTestSupport.post("/medication/set", "username", name, "phoneid", phone, "medication_code", "7", "name", medication, "dose", "10 mg",
				"from", "2026-01-01", "to", "2026-12-31", "tsp", "1", "token", password + "1" + MSApplication.SECRET_KEY + phone, "os", "android");
	}

	private static String medicationName() {
		MSOpenHelper helper = new MSOpenHelper(RuntimeEnvironment.getApplication());
		try (Cursor cursor = DBManager.select(helper, MSOpenHelper.MEDICATION_TABLE_NAME, null, null)) {
			return cursor.moveToFirst() ? new Medication(cursor).getName() : null;
		} finally {
			helper.close();
		}
	}
}
