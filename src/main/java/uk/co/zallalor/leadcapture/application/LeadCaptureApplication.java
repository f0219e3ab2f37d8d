/*
 * Sets up the live environment when the app starts. It reads the API URL and two sync intervals
 * from resources, converts both intervals to milliseconds and schedules background sync through
 * LeadCaptureSyncService. It then forces the overflow menu to show. The instance is published as a
 * static singleton, so code without a Context can reach the app version, the API URL and the
 * keyboard helper. The device-info XML builder used by the sync service is one such caller.
 */
package uk.co.zallalor.leadcapture.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

import uk.co.zallalor.leadcapture.R;

public class LeadCaptureApplication extends Application {

  /**
   * Set only at the end of onCreate, so getInstance returns null until the application has been
   * created.
   */
  private static LeadCaptureApplication sLeadCaptureApplication;

  private static final String TAG = "LeadCaptureApp";
  private boolean mTestRelease = false;

  public static final String MAIN_PACKAGE = "uk.co.zallalor.LeadCapture";
  public static final String PACKAGE_PREFIX= "uk.co.zallalor.leadCapture.";
  public static final String MAIN_ACTIVITY = PACKAGE_PREFIX + "StartupActivity";


  private String mApiUrl;

  public static LeadCaptureApplication getInstance() {

    return sLeadCaptureApplication;

  }

  @Override
  public void onCreate() {

    // Logged before super.onCreate; getVersion needs only the package manager, which is already
    // usable here.
    Log.i(TAG, "version " + this.getVersion());

    super.onCreate();

    Resources resources = this.getResources();

    int frequent;
    int infrequent;

    Log.i(TAG, "BuildConfig: release");

    Log.i(TAG, "configured for live environment");

    // Only the live resource set is read; the build-type log lines above are fixed strings.
    mApiUrl = resources.getString(R.string.api_url_live);
    frequent = resources.getInteger(R.integer.frequent_sync_interval_seconds_live);
    // Example: a frequent value of 30 becomes 30000 ms and an infrequent value of 60 becomes
    // 3600000 ms. The infrequent value must stay at or below 35791 minutes for the int product to
    // fit.
    infrequent = resources.getInteger(R.integer.infrequent_sync_interval_minutes_live);

    Log.i(TAG, "api @ " + this.getApiUrl());

    // initialise background sync (intervals in milliseconds)
    LeadCaptureSyncService.start(getApplicationContext(), LeadCaptureSyncService.class, mApiUrl, frequent * 1000, (infrequent * (1000 * 60)));

    // pretend there is no hardware menu key so the overflow menu is always shown

    try {

      ViewConfiguration config = ViewConfiguration.get(this);
      // Reads a private static framework field by reflection. If the field is absent,
      // getDeclaredField throws, and the catch below keeps the default menu behaviour.
      Field menu = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

      if (menu != null) {
        menu.setAccessible(true);
        menu.setBoolean(config, false);
      }

    }
    catch (Exception ex) {
      // ignore it
    }

    // Assigned last, so the static accessor exposes the instance only after the API URL is set and
    // sync is scheduled.
    LeadCaptureApplication.sLeadCaptureApplication = this;

  }

  /**
   * Adds a one-shot run of the frequent task list; the repeating schedule set up in onCreate stays
   * in place.
   */
  public void syncFrequentNow() {

    // trigger an immediate frequent sync

    LeadCaptureSyncService.syncFrequentNow(getApplicationContext(), LeadCaptureSyncService.class);

  }

  public String getVersion() {

    try {

      // version for display
      String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

      return version;

    } catch (Exception e) {
      Log.e(TAG, "getVersion: " + e.getMessage());
    }

    // Returned when the package lookup throws, so callers such as the device XML get a string in
    // that case.
    return "Unknown";

  }

  public String getApiUrl() {
    return mApiUrl;
  }

  /**
   * Reads its values from Build, the app version and a fixed LIVE tag. If getInstance is still
   * null, app.getVersion throws and the catch returns only what was built so far: the opening data
   * tag plus the first five elements.
   */
  public static String getDeviceInfoAsXML() {

    LeadCaptureApplication app = LeadCaptureApplication.getInstance();
    StringBuilder xml = new StringBuilder();

    try {

      xml.append("<data>");

      xml.append("<manufacturer>").append(Build.MANUFACTURER).append("</manufacturer>");
      xml.append("<model>").append(Build.MODEL).append("</model>");
      xml.append("<device>").append(Build.DEVICE).append("</device>");
      xml.append("<serial>").append(Build.SERIAL).append("</serial>");
      xml.append("<androidVersion>").append(Build.VERSION.RELEASE).append("</androidVersion>");
      xml.append("<appVersion>").append(app.getVersion()).append("</appVersion>");
      xml.append("<environment>").append("LIVE").append("</environment>");

      xml.append("</data>");

    } catch (Exception e) {
      e.printStackTrace();
    }

    return xml.toString();
  }

  public void hideSoftInput(View view) {

    try {

      InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null) {

        // Uses the window token of the given view; a null view throws inside the try, and the
        // error is only logged.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

      }

    } catch (Exception e) {
      Log.e(TAG, "can't hide keyboard: " + e.getMessage());
    }

  }

}
