/*
 * Runs a login screen as a chain of dialogs and HTTP POST loaders. The login button opens a name
 * and password dialog whose OK starts the login loader. A successful reply fills the shared user,
 * saves it to the local database and starts the medications loader, which replaces the stored
 * medications and opens the main activity. A failed login branches on the server's error code: an
 * unknown phone asks for a restoration key and starts the recovery loader, while bad credentials
 * offer a path that fetches a security question, checks the answer, then updates the credentials.
 * Every loader reads the field user when it builds its parameters, so each dialog sets that field
 * before restarting its loader.
 */
package com.pelnodor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.Medication;
import com.pelnodor.model.Question;
import com.pelnodor.model.User;
import com.pelnodor.parser.LoginJSONParser;
import com.pelnodor.parser.MedicationJSONParser;
import com.pelnodor.parser.QuestionJSONParser;
import com.pelnodor.parser.RecoverJSONParser;
import com.pelnodor.parser.UpdateJSONParser;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.gcm.GCMManager;
import com.quavilio.commons.loader.DataLoader;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Esta clase permite mostrar la vista de ingreso de usuario.
 */
public class LoginUserView extends LIFragment {

    /**
     * Log tag used whenever a loader logs the error code and message that the server returned.
     */
    private static final String CLASSTAG = LoginUserView.class.getSimpleName();

      /**
     * El adaptador de la base de datos.
     */
    private MSOpenHelper openHelper;
    /**
     * Indica el usuario actual.
     */
    private User user;
    /** Indica el ID del loader para la validación de credenciales.*/
    private static final int LOADER_USER_ID = 0;

    /** Indica el ID del loader para la recuperación de clave.*/
    private static final int LOADER_RECOVERY_ID = 1;

    /** Indica el ID del loader para la recuperación de preguntas.*/
    private static final int LOADER_QUESTIONS_ID = 2;

    /** Indica el ID del loader para la validación de respuesta.*/
    private static final int LOADER_QA_ID = 3;

    /** Indica el ID del loader para la actualización de perfil de usuario.*/
    private static final int LOADER_EDIT_PROFILE_ID = 4;

    /** Indica el ID del loader para la obtención de medicamentos.*/
    private static final int LOADER_GET_MEDICATIONS = 5;

    /** Indica la orígen de datos para validación de credenciales.*/
    private String sourceLogin;

    /** Indica la orígen de datos para validación de credenciales con respuesta.*/
    private String sourceLoginWithAnswer;

    /** Indica el orígen de datos para recuperación de usuario y/o contraseña.*/
    private String sourceRestoration;

    /** Indica el orígen de datos para obtención de preguntas al usuario.*/
    private String sourceQuestion;

    /** Indica el orígen de datos para obtención de preguntas especificas del usuario.*/
    private String sourceMyQuestion;

    /** Indica el orígen de datos para actualziación de perfil de usuario.*/
    private String sourceUpdate;

    /** Indica el orígen de datos para obtención de información de medicamentos.*/
    private String sourceMedications;

    /** Indica la clave de recuperación y/o restauración.*/
    private String restorationKey;

    /** Indica la pregunta de seguridad del usuario.*/
    private Question questionSelected;

    /** Indica el botón de registrar.*/
    private View registerBtn;

    /** Indica el campo de entrada del mombre de usuario.*/
    private TextView userNameView;

    /** Indica el campo de entrada de la clave de usuario.*/
    private TextView passwordView;

    /** Indica el botón de ingresar.*/
    private View loginBtn;

    /** Indica el campo de entrada de la respuesta a la pregunta de usuario.*/
    private EditText answerFieldView;

    /** Indica el padding que va a llevar el EditText de la llave de recuperación */
    private int padding;

    /**
     * Indica el listener para el click del botón de ingreso.
     */
    private View.OnClickListener onClickLoginButtonListener = new View.OnClickListener() {
        // The listener is kept in a field and attached to loginBtn in onCreateView, and each click
        // builds a new login dialog from scratch.
        @Override
        public void onClick(View v) {
            showLoginDialog();
        }
    };

    /**
     * Created once by initLoaderDialog in onCreate and shared by every loader, which tells its own
     * progress indicator apart with the tag "dialog_" + view name + loader ID. For example, a view
     * named V running the question loader uses the tag "dialog_V2".
     */
    private  LIDialogFragment loaderDialog;

    /**
     * Shows the error that follows a failed login, and errorCode picks the extras.
     * UNKNOW_PHONE_ERROR adds a restoration key field, and its OK starts the recovery loader.
     * CREDENTIALS_ERROR adds a forgotten credentials button that starts the question loader. For
     * any other code, including the 0 that the login callback passes when no reply was parsed, OK
     * reopens the login dialog.
     */
    protected void showCredentialsErrorDialog(final int errorCode, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The field is always created but attached only for an unknown phone, and it is final
        // because the OK listener reads its text after the dialog closes.
        final EditText dialogView = new EditText(getActivity());
        if(errorCode == MSApplication.UNKNOW_PHONE_ERROR) {
            // Uses the padding computed in onCreate as left and right insets, so the hint does not
            // touch the dialog edges.
            dialogView.setPadding(padding,0,padding,0);
            dialogView.setHint(getString(R.string.enter_restoration_key));
            builder.setView(dialogView);
        }
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(errorCode == MSApplication.UNKNOW_PHONE_ERROR) {
                    // The key goes into a field because recoverLoaderCallbacks reads
                    // restorationKey while building its request, so it must be set before
                    // restartLoader. restartLoader drops any earlier loader with the same ID, so
                    // each OK sends a new request with the current key.
                    restorationKey = dialogView.getText().toString();
                    getLoaderManager().restartLoader(LOADER_RECOVERY_ID, null, recoverLoaderCallbacks);
                }
                else {
                    // The login dialog pre-fills the user name from user, and that field still
                    // holds the name from the failed attempt.
                    showLoginDialog();
                }
            }
        });

        // Only a credentials error gets a second button, because the recovery path needs the phone
        // to be known to the server.
        if(errorCode == MSApplication.CREDENTIALS_ERROR) {
            builder.setNegativeButton(R.string.dialog_forget_credentials, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts the security question fetch, and its onCreateLoader blanks the name
                    // and password stored in user before it builds the request.
                    getLoaderManager().restartLoader(LOADER_QUESTIONS_ID, null, myQuestionCallbacks);
                }
            });
        }


        AlertDialog credentialsDialog = builder.create();
        credentialsDialog.show();
    }

    /**
     * The OK handler replaces user, validates the two fields and restarts the login loader. An
     * empty field shows an error dialog instead, and its OK calls this method again, so the loop
     * lasts until both fields have values.
     */
    protected void showLoginDialog() {

        View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null);
        // These are locals that shadow the fields with the same names. The fields are assigned
        // only in showCredentialsUpdateDialog, which is where the update loader reads them.
        final TextView userNameView = (TextView) loginView.findViewById(R.id.username_field);
        final TextView passwordView = (TextView) loginView.findViewById(R.id.password_field);

        if(user != null) {
            userNameView.setText(user.getUserName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.login_dialog_title));
        builder.setView(loginView);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A fresh User replaces the shared one on every OK, even when the input is
                // rejected, so a retry pre-fills whatever name was just typed. The id is the
                // secure Android id, and every request sends it as phoneid.
                user = new User();
                user.setId(Utils.getSecureAndroidId(getActivity()));
                user.setUserName(userNameView.getText().toString());
                user.setPassword(passwordView.getText().toString());

                // Both fields must pass Utils.hasValue. The password is never sent as a parameter;
                // the request carries only the token that getRequestToken returns for this user
                // and timestamp.
                if(Utils.hasValue(userNameView) && Utils.hasValue(passwordView)) {
                    getLoaderManager().restartLoader(LOADER_USER_ID, null, loginLoaderCallbacks);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error_credentials_title);
                    builder.setMessage(R.string.error_credentials_message);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoginDialog();
                        }
                    });
                    AlertDialog errorDialog = builder.create();
                    errorDialog.show();
                }
            }
        });

        AlertDialog loginDialog = builder.create();
        loginDialog.show();

        // Records an analytics event each time the dialog is shown, including every reopen after
        // an error.
        LIAnalyticsManager.getInstance().trackEvent(this, "view", "LoginView");

    }

    /**
     * Opened after the server accepts a security answer. It assigns the fields userNameView and
     * passwordView because updateCredentialsLoaderCallbacks reads them twice: once to send the new
     * values and again after success to copy them into user. On any validation error the OK
     * reopens this method, which inflates a new layout, so only the user name is pre-filled again.
     */
    protected void showCredentialsUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_qa_title);

        View profileView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_profile, null);

        userNameView = (TextView) profileView.findViewById(R.id.username_field);
        passwordView = (TextView) profileView.findViewById(R.id.password_field);
        final TextView repeatPasswordView = (TextView) profileView.findViewById(R.id.repeat_password_field);

        if(user != null) {
            userNameView.setText(user.getUserName());
        }

        builder.setView(profileView);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three fields must pass Utils.hasValue before the passwords are compared.
                if(!Utils.hasValue(userNameView)
                        || !Utils.hasValue(passwordView)
                        || !Utils.hasValue(repeatPasswordView)) {

                    showErrorDialog(getString(R.string.error_empty_fields_title), getString(R.string.error_empty_fields_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showCredentialsUpdateDialog();
                                }
                            });
                }
                else {
                    // Exact, case-sensitive comparison, so "abc" and "Abc" count as different and
                    // the mismatch dialog appears.
                    if(repeatPasswordView.getText().toString().equals(passwordView.getText().toString())) {
                        getLoaderManager().restartLoader(LOADER_EDIT_PROFILE_ID, null, updateCredentialsLoaderCallbacks);
                    }
                    else {
                        showErrorDialog(getString(R.string.dialog_qa_title), getString(R.string.error_password_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCredentialsUpdateDialog();
                                    }
                                });
                    }
                }
            }
        });

        AlertDialog updateCredentialsDialog = builder.create();
        updateCredentialsDialog.show();
    }

    /**
     * Needs questionSelected to be non-null, since its message is read at once. It is called from
     * the question callback only after a question was stored, and again from the answer error
     * dialog with the same question.
     */
    private void showLoginWithAnswerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_qa_title);
        builder.setMessage(R.string.dialog_qa_message);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qa, null);

        ((TextView) view.findViewById(R.id.field_question)).setText(questionSelected.getMessage());
        // Kept in a field because loginWithAnswerLoaderCallbacks reads the answer text in
        // onCreateLoader, after this dialog is closed.
        answerFieldView = (EditText) view.findViewById(R.id.field_answer);

        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The answer is not checked for emptiness here, so it is sent exactly as typed.
                getLoaderManager().restartLoader(LOADER_QA_ID, null, loginWithAnswerLoaderCallbacks);
            }
        });

        AlertDialog qaDialog = builder.create();
        qaDialog.show();

        LIAnalyticsManager.getInstance().trackEvent(this, "view", "PasswordRecovery");
    }

    /**
     * Creates the database helper and the progress dialog before any loader can run, because every
     * callback uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(openHelper == null) {
            openHelper = new MSOpenHelper(getActivity());
        }

        // Converts 40 dp to whole pixels for the current screen density, dropping any fraction.
        // For example, density 2.0 gives 80 and density 1.5 gives 60.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40,
                getResources().getDisplayMetrics());

        initLoaderDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // register_btn and login_btn must exist in the view that the superclass returns. Otherwise
        // findViewById returns null and the setOnClickListener calls throw.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        registerBtn = view.findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration view and finishes this activity, so Back does not return
                // to the login screen.
                Intent intent = LIViewManager.getView(getActivity(),
                        MSApplication.REGISTER_USER_VIEW);
                startActivity(intent);
                getActivity().finish();
            }
        });

        loginBtn = view.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(onClickLoginButtonListener);

        return view;
    }

    /**
     * Hides each progress indicator by the tag its loader used to show it, so none stays over a
     * paused screen. The medications and recovery loaders never show one, so their IDs are not
     * hidden here.
     */
    @Override
    public void onPause() {
        if(getLoaderDialog() != null) {
            getLoaderDialog().hideLoader(getActivity(), "dialog_" + getViewDefinition().getName()
                    + LOADER_USER_ID);
            getLoaderDialog().hideLoader(getActivity(), "dialog_" + getViewDefinition().getName()
                    + LOADER_RECOVERY_ID);
            getLoaderDialog().hideLoader(getActivity(), "dialog_" + getViewDefinition().getName()
                    + LOADER_QUESTIONS_ID);
            getLoaderDialog().hideLoader(getActivity(), "dialog_" + getViewDefinition().getName()
                    + LOADER_QA_ID);
            getLoaderDialog().hideLoader(getActivity(), "dialog_" + getViewDefinition().getName()
                    + LOADER_EDIT_PROFILE_ID);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Closes the helper that every UserManager and MedicationManager in this class was built
        // on. Callbacks that arrive later would use a closed helper.
        if(openHelper != null) {
            openHelper.close();
        }

        super.onDestroy();
    }

    /**
     * With a null listener the OK button only dismisses the dialog, so the user stays on the
     * screen with no follow-up action.
     */
    private void showErrorDialog(String title, String message) {
        showErrorDialog(title, message, null);
    }

    /**
     * Shared by all loaders except login, which uses showCredentialsErrorDialog. The listener
     * decides what OK does next, such as reopening the previous dialog.
     */
    private void showErrorDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok, onClickListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected int getViewLayout() {
        return R.layout.ms_register_pre_user_view;
    }

    /**
     * Sends the current user name together with the new name and password. The current name is the
     * one that loginWithAnswer copied from the server, because the question step had blanked it.
     */
    private LoaderManager.LoaderCallbacks<UpdateJSONParser.UpdateResult> updateCredentialsLoaderCallbacks = new LoaderManager.LoaderCallbacks<UpdateJSONParser.UpdateResult>() {
        @Override
        public Loader<UpdateJSONParser.UpdateResult> onCreateLoader(int id, Bundle args) {
            if(getLoaderDialog() != null) {
                getLoaderDialog().showLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_EDIT_PROFILE_ID);
            }

            // The push registration id is sent with the update, as it is with the login, tying
            // this device's push id to the account.
            GCMManager gcmManager = new GCMManager(getActivity());
            String tsp = ((MSApplication) getApplication()).getTimeStamp();
            String token = ((MSApplication) getApplication())
                    .getRequestToken(user, tsp);
            String pushId = gcmManager.getRegistrationId();

            List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
            httpParams.add(new BasicNameValuePair("username", user.getUserName()));
            httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
            httpParams.add(new BasicNameValuePair("newUserName", userNameView.getText().toString()));
            httpParams.add(new BasicNameValuePair("newPassword", passwordView.getText().toString()));
            httpParams.add(new BasicNameValuePair("tsp", tsp));
            httpParams.add(new BasicNameValuePair("token", token));
            httpParams.add(new BasicNameValuePair("push_id", pushId));
            httpParams.add(new BasicNameValuePair("os", "android"));

            UpdateJSONParser parser = new UpdateJSONParser();

            HttpDataLoader<UpdateJSONParser.UpdateResult> loader = new HttpDataLoader<UpdateJSONParser.UpdateResult>(LoginUserView.this.getActivity());
            loader.getHttpDataParams().httpMethod = "POST";
            loader.getHttpDataParams().httpParams = httpParams;
            loader.setSource(getSourceUpdate(), parser);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<UpdateJSONParser.UpdateResult> loader, UpdateJSONParser.UpdateResult data) {
            String errorTitle = null;
            String errorText = null;
            if(data != null) {

                if(data.status) {
                   // user takes the new credentials only after the server confirms them. The
                   // medications loader starts from the save callback, so the local record is
                   // written before the main view opens.
                   user.setUserName(userNameView.getText().toString());
                   user.setPassword(passwordView.getText().toString());

                    UserManager userManager = new UserManager(openHelper);
                    userManager.save(user, new DBManager.DBSaveCallbacks<User>() {
                        @Override
                        public void dataSaved(User model) {
                            getLoaderManager().restartLoader(LOADER_GET_MEDICATIONS, null, recoverMedicationsLoaderCallbacks);
                        }
                    });
                }
                else {
                    Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
                    // Only PHONE_ID_EXISTS_ERROR gets its own texts, and every other code gets the
                    // generic ones. The dialog has no listener, so the user must start again from
                    // the login button.
                    if(data.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.error_phone_exists_title);
                        errorText = LoginUserView.this.getString(R.string.error_phone_exists_message);
                    }
                    else {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                    }
                }
            }
            else {
                errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                errorText = LoginUserView.this.getString(R.string.error_unknow_message);
            }

            if(errorTitle != null && errorText != null) {
                showErrorDialog(errorTitle, errorText);
            }

            // Hidden on every path, after any error dialog is shown.
            if(getLoaderDialog() != null) {
                getLoaderDialog().hideLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_EDIT_PROFILE_ID);
            }
        }

        @Override
        public void onLoaderReset(Loader<UpdateJSONParser.UpdateResult> loader) {

        }
    };

    /**
     * Checks the security answer. Only the answer and phone id are sent, because the question step
     * had already blanked the user name and password.
     */
    private LoaderManager.LoaderCallbacks<LoginJSONParser.LoginResult> loginWithAnswerLoaderCallbacks = new LoaderManager.LoaderCallbacks<LoginJSONParser.LoginResult>() {
        @Override
        public Loader<LoginJSONParser.LoginResult> onCreateLoader(int id, Bundle args) {
            if(getLoaderDialog() != null) {
                getLoaderDialog().showLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_QA_ID);
            }

            String tsp = ((MSApplication) getApplication()).getTimeStamp();
            String token = ((MSApplication) getApplication())
                    .getRequestToken(user, tsp);

            List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
            httpParams.add(new BasicNameValuePair("answer", answerFieldView.getText().toString()));
            httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
            httpParams.add(new BasicNameValuePair("tsp", tsp));
            httpParams.add(new BasicNameValuePair("token", token));
            httpParams.add(new BasicNameValuePair("os", "android"));

            LoginJSONParser parser = new LoginJSONParser();

            HttpDataLoader<LoginJSONParser.LoginResult> loader = new HttpDataLoader<LoginJSONParser.LoginResult>(LoginUserView.this.getActivity());
            loader.getHttpDataParams().httpMethod = "POST";
            loader.getHttpDataParams().httpParams = httpParams;
            loader.setSource(getSourceLoginWithAnswer(), parser);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoginJSONParser.LoginResult> loader, LoginJSONParser.LoginResult data) {
            String errorTitle = null;
            String errorText = null;

            if(data != null) {
                // On success the server's record replaces every profile field, including the name
                // and password, and the update dialog opens. If the status is true but no user
                // came back, nothing else happens apart from hiding the progress indicator.
                if(data.status) {
                    if(data.user != null) {
                        user.setUserName(data.user.getUserName());
                        user.setPassword(data.user.getPassword());
                        user.setBirth(data.user.getBirth());
                        user.setCountry(data.user.getCountry());
                        user.setGender(data.user.getGender());
                        user.setConditions(data.user.isConditions());
                        user.setYearsMS(data.user.getYearsMS());
                        user.setRecovery(data.user.getRecovery());

                        showCredentialsUpdateDialog();
                    }

                }
                else {
                    Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
                    if(data.errorCode == MSApplication.UNKNOW_PHONE_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_phone_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_phone_message);
                    }
                    else if(data.errorCode == MSApplication.CREDENTIALS_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.dialog_qa_title)
                                + " - " + LoginUserView.this.getString(R.string.error_answer_title);
                        errorText = LoginUserView.this.getString(R.string.error_answer_message);
                    }
                    else {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                    }
                }
            }
            else if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
                errorTitle = LoginUserView.this.getString(R.string.error_connection_title);
                errorText = LoginUserView.this.getString(R.string.error_connection_message);
            }
            else {
                errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                errorText = LoginUserView.this.getString(R.string.error_unknow_message);
            }

            if(errorTitle != null && errorText != null) {
                // Every error path here reopens the answer dialog with the same questionSelected,
                // so the user can try again without fetching the question again.
                showErrorDialog(errorTitle, errorText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoginWithAnswerDialog();
                    }
                });
            }

            if(getLoaderDialog() != null) {
                getLoaderDialog().hideLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_QA_ID);
            }
        }

        @Override
        public void onLoaderReset(Loader<LoginJSONParser.LoginResult> loader) {

        }
    };

    /**
     * Fetches the phone's security questions, sending the language of the application's locale as
     * lang.
     */
    private LoaderManager.LoaderCallbacks<QuestionJSONParser.QuestionsResult> myQuestionCallbacks = new LoaderManager.LoaderCallbacks<QuestionJSONParser.QuestionsResult>() {
        @Override
        public Loader<QuestionJSONParser.QuestionsResult> onCreateLoader(int id, Bundle args) {

            if(getLoaderDialog() != null) {
                getLoaderDialog().showLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_QUESTIONS_ID);
            }

            // The blanking stays in the shared user. The token for this request, and later the
            // answer request, is computed from the empty name and password, and a later login
            // dialog pre-fills an empty name.
            user.setUserName("");
            user.setPassword("");

            String tsp = ((MSApplication) getApplication()).getTimeStamp();
            String token = ((MSApplication) getApplication())
                    .getRequestToken(user, tsp);

            List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
            httpParams.add(new BasicNameValuePair("lang", ((MSApplication) getApplication()).getLocale().getLanguage()));
            httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
            httpParams.add(new BasicNameValuePair("tsp", tsp));
            httpParams.add(new BasicNameValuePair("token", token));
            httpParams.add(new BasicNameValuePair("os", "android"));

            QuestionJSONParser parser = new QuestionJSONParser();

            HttpDataLoader<QuestionJSONParser.QuestionsResult> loader = new HttpDataLoader<QuestionJSONParser.QuestionsResult>(LoginUserView.this.getActivity());
            loader.getHttpDataParams().httpMethod = "POST";
            loader.getHttpDataParams().httpParams = httpParams;
            loader.setSource(getSourceMyQuestion(), parser);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<QuestionJSONParser.QuestionsResult> loader, QuestionJSONParser.QuestionsResult data) {
            String errorTitle = null;
            String errorText = null;

            if(data != null) {
                if(data.status) {

                    // Only the first question is used. A null or empty list leaves
                    // questionSelected as it was, which may still hold a question from an earlier
                    // fetch.
                    if(data.questions != null && !data.questions.isEmpty()) {
                        questionSelected = data.questions.get(0);
                    }

                }
                else {
                    Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
                    errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                    errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                }
            }
            else if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
                errorTitle = LoginUserView.this.getString(R.string.error_connection_title);
                errorText = LoginUserView.this.getString(R.string.error_connection_message);
            }
            else {
                errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                errorText = LoginUserView.this.getString(R.string.error_unknow_message);
            }

            // The order is: hide the progress indicator, show any error, then open the answer
            // dialog. If an error occurs while questionSelected is still set from before, both the
            // error dialog and the answer dialog appear.
            if(getLoaderDialog() != null) {
                getLoaderDialog().hideLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_QUESTIONS_ID);
            }

            if(errorTitle != null && errorText != null) {
                showErrorDialog(errorTitle, errorText);
            }

            if(questionSelected != null) {
                showLoginWithAnswerDialog();
            }
        }

        @Override
        public void onLoaderReset(Loader<QuestionJSONParser.QuestionsResult> loader) {

        }
    };

    /**
     * Restores an account from the typed restoration key. It sends the user name from the last
     * login attempt, and unlike the other requests it shows no progress indicator.
     */
    private LoaderManager.LoaderCallbacks<RecoverJSONParser.RecoverResult> recoverLoaderCallbacks = new LoaderManager.LoaderCallbacks<RecoverJSONParser.RecoverResult>() {
        @Override
        public Loader<RecoverJSONParser.RecoverResult> onCreateLoader(int id, Bundle args) {

            String tsp = ((MSApplication) getApplication()).getTimeStamp();
            String token = ((MSApplication) getApplication())
                    .getRequestToken(user, tsp);

            List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
            httpParams.add(new BasicNameValuePair("username", user.getUserName()));
            httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
            httpParams.add(new BasicNameValuePair("recovery", restorationKey));
            httpParams.add(new BasicNameValuePair("tsp", tsp));
            httpParams.add(new BasicNameValuePair("token", token));
            httpParams.add(new BasicNameValuePair("os", "android"));

            RecoverJSONParser parser = new RecoverJSONParser();

            HttpDataLoader<RecoverJSONParser.RecoverResult> loader = new HttpDataLoader<RecoverJSONParser.RecoverResult>(LoginUserView.this.getActivity());
            loader.getHttpDataParams().httpMethod = "POST";
            loader.getHttpDataParams().httpParams = httpParams;
            loader.setSource(getSourceRestoration(), parser);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<RecoverJSONParser.RecoverResult> loader, RecoverJSONParser.RecoverResult data) {
            String errorTitle = null;
            String errorText = null;

            if(data != null) {
                if(data.status) {

                    // Copies only the profile fields and keeps the typed name and password. The
                    // save has no callback, so the medications request starts at once without
                    // waiting for the save to finish.
                    if(data.user != null) {
                        user.setBirth(data.user.getBirth());
                        user.setCountry(data.user.getCountry());
                        user.setGender(data.user.getGender());
                        user.setConditions(data.user.isConditions());
                        user.setYearsMS(data.user.getYearsMS());
                        user.setRecovery(data.user.getRecovery());

                        UserManager userManager = new UserManager(openHelper);
                        userManager.save(user, null);

                        getLoaderManager().restartLoader(LOADER_GET_MEDICATIONS, null, recoverMedicationsLoaderCallbacks);
                    }

                }
                else {
                    Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
                    // For this request UNKNOW_PHONE_ERROR means the key was rejected, so it shows
                    // the restoration texts instead of the unknown phone texts.
                    if(data.errorCode == MSApplication.UNKNOW_PHONE_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.error_restoration_title);
                        errorText = LoginUserView.this.getString(R.string.error_restoration_message);
                    }
                    else if(data.errorCode == MSApplication.CREDENTIALS_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.error_credentials_title);
                        errorText = LoginUserView.this.getString(R.string.error_credentials_message);
                    }
                    else {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                    }
                }
            }
            else if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
                errorTitle = LoginUserView.this.getString(R.string.error_connection_title);
                errorText = LoginUserView.this.getString(R.string.error_connection_message);
            }
            else {
                errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                errorText = LoginUserView.this.getString(R.string.error_unknow_message);
            }

            // OK only dismisses the dialog, and the user must press the login button again to
            // retry.
            if(errorTitle != null && errorText != null) {
                showErrorDialog(errorTitle, errorText);
            }
        }

        @Override
        public void onLoaderReset(Loader<RecoverJSONParser.RecoverResult> loader) {

        }
    };

    /**
     * Last step of every successful path. It requests the user's medications without a progress
     * indicator and then opens the main activity.
     */
    private LoaderManager.LoaderCallbacks<MedicationJSONParser.MedicationResult> recoverMedicationsLoaderCallbacks = new LoaderManager.LoaderCallbacks<MedicationJSONParser.MedicationResult>() {
        @Override
        public Loader<MedicationJSONParser.MedicationResult> onCreateLoader(int id, Bundle args) {
            String tsp = ((MSApplication) getApplication()).getTimeStamp();
            String token = ((MSApplication) getApplication())
                    .getRequestToken(user, tsp);

            List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
            httpParams.add(new BasicNameValuePair("username", user.getUserName()));
            httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
            httpParams.add(new BasicNameValuePair("tsp", tsp));
            httpParams.add(new BasicNameValuePair("token", token));
            httpParams.add(new BasicNameValuePair("os", "android"));

            MedicationJSONParser parser = new MedicationJSONParser();

            HttpDataLoader<MedicationJSONParser.MedicationResult> loader = new HttpDataLoader<MedicationJSONParser.MedicationResult>(LoginUserView.this.getActivity());
            loader.getHttpDataParams().httpMethod = "POST";
            loader.getHttpDataParams().httpParams = httpParams;
            loader.setSource(getSourceMedications(), parser);

            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<MedicationJSONParser.MedicationResult> loader, final MedicationJSONParser.MedicationResult data) {
            // All stored medications are deleted before the reply is checked, so they are cleared
            // even when the reply is null or a failure. The result is handled inside the delete
            // callback, so the new saves always come after the delete.
            final MedicationManager medicationManager = new MedicationManager(openHelper);
            medicationManager.deleteAll(new DBManager.DBDeleteAllCallbacks<Medication>() {

                @Override
                public void dataDeleted(List<Medication> models) {
                    String errorTitle = null;
                    String errorText = null;

                    if (data != null) {
                        // Also requires user to be set, and the loop needs data.medications to be
                        // non-null whenever status is true.
                        if (data.status && user != null) {
                            for (Medication medication : data.medications) {
                                medicationManager.save(medication, null);
                            }

                            // The saves are started without callbacks and are not waited on before
                            // the main activity opens and this one finishes.
                            Intent intent = LIViewManager.getMainActivityView(LoginUserView.this.getActivity());
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
                            errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                            errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                        }
                    } else if (((DataLoader) loader).getErrorMessage().getCode() == 1200) {
                        errorTitle = LoginUserView.this.getString(R.string.error_connection_title);
                        errorText = LoginUserView.this.getString(R.string.error_connection_message);
                    } else {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                    }

                    if (errorTitle != null && errorText != null) {
                        showErrorDialog(errorTitle, errorText);
                    }
                }
            });

        }

        @Override
        public void onLoaderReset(Loader<MedicationJSONParser.MedicationResult> loader) {

        }
    };

    /**
     * Indica el loader callbacks para el ingreso de usuario.
     */
    private LoaderManager.LoaderCallbacks<LoginJSONParser.LoginResult> loginLoaderCallbacks = new LoaderManager.LoaderCallbacks<LoginJSONParser.LoginResult>() {

        // Shows the progress indicator under the login ID, which onLoadFinished and onPause hide.
        @Override
        public Loader<LoginJSONParser.LoginResult> onCreateLoader(int id, Bundle bundle) {


            if(getLoaderDialog() != null) {
                getLoaderDialog().showLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_USER_ID);
            }

            GCMManager gcmManager = new GCMManager(getActivity());
            String tsp = ((MSApplication) getApplication()).getTimeStamp();
            String token = ((MSApplication) getApplication())
                    .getRequestToken(user, tsp);
            // The push id is sent so the server has this device's current registration with the
            // login.
            String pushId = gcmManager.getRegistrationId();

            List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
            httpParams.add(new BasicNameValuePair("username", user.getUserName()));
            httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
            httpParams.add(new BasicNameValuePair("tsp", tsp));
            httpParams.add(new BasicNameValuePair("token", token));
            httpParams.add(new BasicNameValuePair("push_id", pushId));
            httpParams.add(new BasicNameValuePair("os", "android"));

            LoginJSONParser parser = new LoginJSONParser();

            HttpDataLoader<LoginJSONParser.LoginResult> loader = new HttpDataLoader<LoginJSONParser.LoginResult>(LoginUserView.this.getActivity());
            loader.getHttpDataParams().httpMethod = "POST";
            loader.getHttpDataParams().httpParams = httpParams;
            loader.setSource(getSourceLogin(), parser);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoginJSONParser.LoginResult> loader, LoginJSONParser.LoginResult data) {
            String errorTitle = null;
            String errorText = null;

            if(data != null) {
                if(data.status) {

                    // The server's profile fields are merged into user, but the typed name and
                    // password are kept. The user is saved and then the medications loader starts,
                    // and a reply without a user does nothing further.
                    if(data.user != null) {
                        user.setBirth(data.user.getBirth());
                        user.setCountry(data.user.getCountry());
                        user.setGender(data.user.getGender());
                        user.setConditions(data.user.isConditions());
                        user.setYearsMS(data.user.getYearsMS());
                        user.setRecovery(data.user.getRecovery());

                        UserManager userManager = new UserManager(openHelper);
                        userManager.save(user, null);

                        getLoaderManager().restartLoader(LOADER_GET_MEDICATIONS, null, recoverMedicationsLoaderCallbacks);
                    }

                }
                else {
                    Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
                    // The two specific codes are passed on to showCredentialsErrorDialog, which
                    // adds the restoration key field or the forgotten credentials button.
                    if(data.errorCode == MSApplication.UNKNOW_PHONE_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_phone_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_phone_message);
                    }
                    else if(data.errorCode == MSApplication.CREDENTIALS_ERROR) {
                        errorTitle = LoginUserView.this.getString(R.string.error_credentials_title);
                        errorText = LoginUserView.this.getString(R.string.error_credentials_message);
                    }
                    else {
                        errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                        errorText = LoginUserView.this.getString(R.string.error_unknow_message);
                    }
                }
            }
            else if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
                errorTitle = LoginUserView.this.getString(R.string.error_connection_title);
                errorText = LoginUserView.this.getString(R.string.error_connection_message);
            }
            else {
                errorTitle = LoginUserView.this.getString(R.string.error_unknow_title);
                errorText = LoginUserView.this.getString(R.string.error_unknow_message);
            }

            if(errorTitle != null && errorText != null) {
                // When data is null the code passed is 0 instead of one read from a reply.
                showCredentialsErrorDialog(data != null? data.errorCode : 0, errorTitle, errorText);
            }

            // Hidden after the error dialog is shown, so the two briefly overlap.
            if(getLoaderDialog() != null) {
                getLoaderDialog().hideLoader(getActivity(),
                        "dialog_" + getViewDefinition().getName() + LOADER_USER_ID);
            }
        }



        @Override
        public void onLoaderReset(Loader<LoginJSONParser.LoginResult> loader) {

        }
    };

    /**
     * Indica el punto de acceso par la obtención de información desde el End-Poiint.
     * @return Obtiene el orígen de datos para el logueo del usuario.
     */
    public String getSourceLogin() {
        // Replaces every {DOMAIN} with getSourceDomain and writes the result back to the field, so
        // later calls find no placeholder. For example, "{DOMAIN}/login" with domain "d" becomes
        // "d/login". replaceAll reads '$' and '\' in the domain as replacement syntax. With no
        // domain or no source, the template comes back unchanged.
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceLogin)) {
            sourceLogin = sourceLogin.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceLogin;
    }

    /**
     * Asigna el punto de acceso par la obtención de información desde el End-Poiint.
     * @param sourceLogin El orígen de datos para el logueo del usuario.
     */
    public void setSourceLogin(String sourceLogin) {
        // Stores the raw template, and the next getSourceLogin call substitutes the placeholder.
        this.sourceLogin = sourceLogin;
    }

    /**
     * Indica el punto de acceso par la obtención de información desde el End-Poiint.
     * @return Obtiene el orígen de datos para el logueo del usuario.
     */
    public String getSourceLoginWithAnswer() {
        // Same substitution and write-back as getSourceLogin, used by the security answer request.
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceLoginWithAnswer)) {
            sourceLoginWithAnswer = sourceLoginWithAnswer.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceLoginWithAnswer;
    }

    /**
     * Asigna el punto de acceso par la obtención de información desde el End-Poiint.
     * @param sourceLoginWithAnswer El orígen de datos para el logueo del usuario con su respectiva respuesta.
     */
    public void setSourceLoginWithAnswer(String sourceLoginWithAnswer) {
        this.sourceLoginWithAnswer = sourceLoginWithAnswer;
    }

    /**
     * Indica el punto de acceso par la obtención de información desde el End-Poiint.
     * @return Obtiene el orígen de datos para la obtención de las credenciales.
     */
    public String getSourceRestoration() {
        // Same substitution, used by the recovery request.
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceRestoration)) {
            sourceRestoration = sourceRestoration.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceRestoration;
    }

    /**
     * Asigna el punto de acceso para recibir la información desde el End-Poiint.
     * @param sourceRestoration El orígen de datos para la obtención de las credenciales.
     */
    public void setSourceRestoration(String sourceRestoration) {
        this.sourceRestoration = sourceRestoration;
    }

    /**
     * Replaces {DOMAIN} and then {LOCALE}, using the device default language such as "en". Both
     * results are written back, so the language is fixed at the first call with a value.
     */
    public String getSourceQuestion() {
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceQuestion)) {
            sourceQuestion = sourceQuestion.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        if(LIUtils.hasValue(sourceQuestion)) {
            sourceQuestion = sourceQuestion.replaceAll("\\{LOCALE\\}", Locale.getDefault().getLanguage());
        }
        return sourceQuestion;
    }

    public void setSourceQuestion(String sourceQuestion) {
        this.sourceQuestion = sourceQuestion;
    }

    /**
     * Same {DOMAIN} substitution, used by the question fetch. The language goes in the lang
     * parameter instead of the URL.
     */
    public String getSourceMyQuestion() {
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceMyQuestion)) {
            sourceMyQuestion = sourceMyQuestion.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceMyQuestion;
    }

    public void setSourceMyQuestion(String sourceMyQuestion) {
        this.sourceMyQuestion = sourceMyQuestion;
    }

    /**
     * Same {DOMAIN} substitution, used by the credentials update request.
     */
    public String getSourceUpdate() {
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceUpdate)) {
            sourceUpdate = sourceUpdate.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceUpdate;
    }

    public void setSourceUpdate(String sourceUpdate) {
        this.sourceUpdate = sourceUpdate;
    }

    /**
     * Same {DOMAIN} substitution, used by the medications request that every successful path ends
     * with.
     */
    public String getSourceMedications() {
        if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceMedications)) {
            sourceMedications = sourceMedications.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceMedications;
    }

    public void setSourceMedications(String sourceMedications) {
        this.sourceMedications = sourceMedications;
    }

    /**
     * Creates the indicator only when none exists, so there is a single instance per fragment that
     * all loaders share.
     */
    private void initLoaderDialog() {
        if(loaderDialog == null) {
            loaderDialog = LIDialogFragment.newInstance();
            loaderDialog.setLoadingIndicatorStyle(1);
        }
    }

    /**
     * Returns null until onCreate has run, which is why every caller checks for null first.
     */
    public LIDialogFragment getLoaderDialog() {
        return loaderDialog;
    }

    /**
     * This event is reported as "WelcomeView", apart from the "LoginView" event that
     * showLoginDialog sends.
     */
    @Override
    protected void trackEvent() {
        LIAnalyticsManager.getInstance().trackEvent(this, "view", "WelcomeView");
    }
}
