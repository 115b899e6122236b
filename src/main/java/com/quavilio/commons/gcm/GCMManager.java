package com.quavilio.commons.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.util.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the registration on the GCM Services.
 */
public class GCMManager {

  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(GCMManager.class);

  /** Property Reg ID. */
  private static final String PROPERTY_REG_ID = "registration_id";

  /** Property App Version. */
  private static final String PROPERTY_APP_VERSION = "appVersion";

  /** The context. */
  private Context context;

  /** The listener. */
  private OnGCMRegisterListener listener;

  /** The google cloud messaging. */
  private GoogleCloudMessaging gcm;

  /**
   * Instantiates a new gCM manager.
   * 
   * @param context the context
   */
  public GCMManager(Context context) {
    // This context is used for every preferences access, so it must be a FragmentActivity.
    this.context = context;
  }

  /**
   * Sets the on gcm register listener.
   * 
   * @param listener the new on gcm register listener
   */
  public void setOnGCMRegisterListener(OnGCMRegisterListener listener) {
    this.listener = listener;
  }

  /**
   * Check device for Play Services APK. If check succeeds, proceed with GCM registration.
   */
  public void registerPlayServices(final String senderId) {
    // Without Play Services no registration is attempted. The listener only gets
    // onGooglePlayServicesNotSupported.
    if (Utils.checkPlayServices(context)) {
      gcm = GoogleCloudMessaging.getInstance(context);
      String regid = getRegistrationId();

      // An ID stored for the current app version is reported at once, with no network call.
      if (Utils.hasValue(regid)) {
        if (listener != null) {
          listener.onDeviceRegistered(regid);
        }
      } else {
        // Get a new RegistrationID.
        new AsyncTask<Void, Integer, String>() {

          @Override
          protected String doInBackground(Void... params) {
            String errorMessage = null;
            try {
              // Covers the field being null when the task runs. The outer method normally sets it
              // first.
              if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
              }
              String regid = gcm.register(senderId);
              LOG.info("Device registered.");

              // Persist the regID - no need to register again.
              storeRegistrationId(regid);
            } catch (IOException ex) {
              // A non-empty message is what marks failure in onPostExecute. It stays null on
              // success.
              errorMessage = "Error :" + ex.getMessage();
              LOG.error(ex.getMessage(), ex);
            }
            return errorMessage;
          }

          @Override
          protected void onPostExecute(String errorMessage) {
            if (Utils.hasValue(errorMessage)) {
              if (listener != null) {
                listener.onDeviceNotRegistered(errorMessage);
              }
            } else {
              if (listener != null) {
                // The ID is read back from preferences rather than passed from the task, so it
                // goes through the same version check as a cached ID.
                listener.onDeviceRegistered(getRegistrationId());
              }
            }
          }
        }.execute();
      }
    } else {
      if (listener != null) {
        listener.onGooglePlayServicesNotSupported();
      }
    }
  }

  /**
   * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
   * 
   * @param regId registration ID
   */
  private void storeRegistrationId(String regId) {
    // The version code is stored alongside the ID so that getRegistrationId can drop the ID after
    // an app update.
    final SharedPreferences prefs = getGCMPreferences(context);
    int appVersion = Utils.getVersionCode(context);
    LOG.info("Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regId);
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    // commit writes synchronously. This runs on the background thread.
    editor.commit();
  }

  /**
   * Gets the registration id.
   * 
   * @return the registration id
   */
  public String getRegistrationId() {
    final SharedPreferences prefs = getGCMPreferences(context);
    String registrationId = prefs.getString(PROPERTY_REG_ID, null);
    if (!Utils.hasValue(registrationId)) {
      LOG.info("Registration not found.");
      registrationId = null;
    } else {
      // Check if app was updated; if so, it must clear the registration ID
      // since the existing regID is not guaranteed to work with the new
      // app version.
      int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
      int currentVersion = Utils.getVersionCode(context);
      if (registeredVersion != currentVersion) {
        LOG.info("App version changed.");
        registrationId = null;
      }
    }
    return registrationId;
  }

  /**
   * Gets the SharedPreferences instance named after the package of the given context.
   * 
   * @param context the context
   * @return the shared preferences
   */
  private SharedPreferences getGCMPreferences(Context context) {
    // The context must be a FragmentActivity. Any other Context, including an application context,
    // throws ClassCastException here.
    return ((FragmentActivity) context).getSharedPreferences(Utils.getPackageName(context),
        FragmentActivity.MODE_PRIVATE);
  }

  /**
   * The Interface OnGCMRegisterListener.
   */
  public interface OnGCMRegisterListener {

    /**
     * On device registered.
     * 
     * @param regId The registration ID.
     */
    public void onDeviceRegistered(String regId);

    /**
     * On device not registered.
     * 
     * @param message The message.
     */
    public void onDeviceNotRegistered(String message);

    /**
     * On google play services not supported.
     */
    public void onGooglePlayServicesNotSupported();
  }
}
