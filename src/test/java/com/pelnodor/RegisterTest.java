package com.pelnodor;

import static com.pelnodor.AppTestSupport.PHONE_ID;
import static com.pelnodor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.pelnodor.stub.WebServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@After
	public void stopServer() {
		WebServiceStub.stop();
	}

	@Test
	public void registerFromLoginScreenSavesUserShowsKeyAndOpensMainTabs() {
		Activity login = AppTestSupport.startApp();
		login.findViewById(R.id.register_btn).performClick();
		Activity form = openForm(AppTestSupport.nextStartedActivity());
		assertEquals("Spain", ((Spinner) form.findViewById(R.id.field_country)).getSelectedItem());

		fillForm(form);
		String key = submitAccount("ana", "secret", "secret");

		User user = storedUser();
		assertEquals("ana", user.getUserName());
		assertEquals("SPA", user.getCountry().getId());
		assertEquals(key, user.getRecovery());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formAndAccountDialogCheckTheirFields() {
		AppTestSupport.startServer();
		Activity form = openForm(registerIntent());
		View next = form.findViewById(R.id.next_btn);
		next.performClick();
		assertEquals(str(R.string.error_register_answer_title), title());
		((EditText) form.findViewById(R.id.field_answer)).setText("Rex");
		next.performClick();
		assertEquals(str(R.string.error_register_terms_title), title());
		((CheckBox) form.findViewById(R.id.field_terms)).setChecked(true);
		click(AlertDialog.BUTTON_POSITIVE);
		next.performClick();
		assertEquals(str(R.string.error_register_years_title), title());

		((EditText) form.findViewById(R.id.field_years)).setText("5");
		next.performClick();
		account("ana", "", "");
		assertEquals(str(R.string.register_dialog_error_title), title());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(str(R.string.register_dialog_title), title());
		account("ana", "one", "two");
		assertEquals(str(R.string.error_password_title), title());
		assertNull(storedUser());
	}

	@Test
	public void secondRegistrationOfThePhoneNeedsForce() {
		AppTestSupport.startServer();
		fillForm(openForm(registerIntent()));
		submitAccount("ana", "secret", "secret");

		fillForm(openForm(registerIntent()));
		account("bob", "other", "other");
		waitUntil(() -> str(R.string.error_phone_exists_title).equals(title()));
		assertEquals("ana", storedUser().getUserName());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(str(R.string.dialog_force_register_title), title());
		click(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> str(R.string.register_dialog_recovery_title).equals(title()));
		assertEquals("bob", storedUser().getUserName());
	}

	private static Intent registerIntent() {
		return LIViewManager.getView(RuntimeEnvironment.getApplication(), "RegisterUserView");
	}

	/** Opens the form and waits until countries and questions fill their spinners. */
	private static Activity openForm(Intent intent) {
		Activity form = AppTestSupport.launch(intent);
		waitUntil(() -> ((Spinner) form.findViewById(R.id.field_country)).getCount() > 0
				&& ((Spinner) form.findViewById(R.id.field_question)).getCount() > 0);
		return form;
	}

	/** Fills the form, accepts the terms and presses Next. */
	private static void fillForm(Activity form) {
		((EditText) form.findViewById(R.id.field_years)).setText("5");
		((EditText) form.findViewById(R.id.field_answer)).setText("Rex");
		((CheckBox) form.findViewById(R.id.field_terms)).setChecked(true);
		assertEquals(str(R.string.register_label_terms), title());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.next_btn).getVisibility());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, form.findViewById(R.id.next_btn).getVisibility());
		form.findViewById(R.id.next_btn).performClick();
	}

	/** Fills the account dialog, presses OK and returns the restoration key it shows. */
	private static String submitAccount(String name, String password, String repeat) {
		account(name, password, repeat);
		waitUntil(() -> str(R.string.register_dialog_recovery_title).equals(title()));
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recovery_label)).getText().toString();
	}

	private static void account(String name, String password, String repeat) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.register_dialog_title), title());
		((TextView) dialog.findViewById(R.id.username_field)).setText(name);
		((TextView) dialog.findViewById(R.id.password_field)).setText(password);
		((TextView) dialog.findViewById(R.id.repeat_password_field)).setText(repeat);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static User storedUser() {
		MSOpenHelper helper = new MSOpenHelper(RuntimeEnvironment.getApplication());
		try {
			return new UserManager(helper).find(PHONE_ID);
		} finally {
			helper.close();
		}
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
