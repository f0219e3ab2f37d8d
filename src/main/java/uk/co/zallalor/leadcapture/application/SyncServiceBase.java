/*
 * Runs ordered lists of sync tasks on the IntentService worker thread, driven by AlarmManager.
 * start stores the API URL in default preferences and schedules two repeating alarms whose intents
 * carry an action extra; syncFrequentNow and syncInfrequentNow fire one-shot alarms with the same
 * extras. onHandleIntent checks connectivity, loads the preferences, API URL and device info, and
 * picks the subclass's frequent or infrequent list. It runs that list under an ongoing
 * notification, then records the sync time and broadcasts ACTION_FINISHED locally. Tasks read
 * mPrefs and getApiUrl, which are set only after onHandleIntent has found a network.
 */
package uk.co.zallalor.leadcapture.application;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hirondelle.date4j.DateTime;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.TimeZone;

import uk.co.zallalor.leadcapture.R;

/**
 * @description intent service must be defined in the manifest e.g.
 *
 * <service android:name=".data.services.SyncService" android:exported="false"></service>
 *
 * use start(Context context, Class<?> clz, String apiUrl, int frequent, int infrequent) to initiate
 *
 */


abstract public class SyncServiceBase extends IntentService {

  /**
   * Local broadcast sent after a task list has run to the end of executeTasks.
   */
  public static final String ACTION_FINISHED = "uk.co.zallalor.leadCapture.FINISHED";
  /**
   * Intent extra holding one of the action types below.
   */
  private static final String EXTRA_ACTION = "uk.co.zallalor.syncservice.action";

  // action types
  private static final int FREQUENT_TASKS = 0;
  private static final int INFREQUENT_TASKS = 1;
  /**
   * The _NOW values are used only as PendingIntent request codes. Their intents still carry
   * FREQUENT_TASKS or INFREQUENT_TASKS, so the switch in onHandleIntent needs no case for them.
   */
  private static final int FREQUENT_TASKS_NOW = 2;
  private static final int INFREQUENT_TASKS_NOW = 3;

  // sync status notification

  public static final int NOTIFY_SYNCING_ID = 0;

  /**
   * Also names the worker thread and prefixes the preference keys used here and in subclasses.
   */
  protected static final String TAG = SyncServiceBase.class.getSimpleName();

  public static final String PREFS_API_URL = TAG + ".url";
  /**
   * Wall-clock milliseconds at which the last task list finished running.
   */
  public static final String PREFS_LAST_SYNC = TAG + ".lastSync";

  /**
   * Device XML, rebuilt at the start of every online run.
   */
  protected String mDeviceInfo;
  /**
   * Assigned only in onHandleIntent when online; getLastTS and setLastTS depend on it.
   */
  protected SharedPreferences mPrefs;
  private String mApiUrl;
  private int mTotal;
  /**
   * 1-based position of the running task and the size of the list, both handed to
   * buildNotification.
   */
  private int mIndex;

  /**
   * Set by syncFrequentNow and reset to false after every handled intent.
   */
  protected static boolean sCancelled;

  public SyncServiceBase() {

    super(TAG);

  }

  /**
   * Both intervals are in milliseconds, although the log labels them seconds and minutes.
   */
  public static void start(Context context, Class<?> clz, String apiUrl, int frequentMS, int infrequentMS) {

    // register with AlarmManager for recurrent interval

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Stored in preferences because alarm-started service instances read the URL back from there.
    prefs.edit().putString(PREFS_API_URL, apiUrl).apply();

    // frequent
    Intent frequent = new Intent(context, clz);
    frequent.putExtra(EXTRA_ACTION, FREQUENT_TASKS);
    // Each action type is also its own request code, so the PendingIntents stay distinct and one
    // schedule never replaces another.
    PendingIntent frequentPendingIntent = PendingIntent.getService(context, FREQUENT_TASKS, frequent, 0);

    // infrequent
    Intent infrequent = new Intent(context, clz);
    infrequent.putExtra(EXTRA_ACTION, INFREQUENT_TASKS);
    PendingIntent infrequentPendingIntent = PendingIntent.getService(context, INFREQUENT_TASKS, infrequent, 0);

    // get access to alarms

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Log.i(TAG, "starting background tasks. Frequent (secs.): " + frequentMS + ", Infrequent (mins.): " + infrequentMS);

    // Both alarms fire first at the current time and then repeat, waking the device; with 30000 ms
    // the frequent list runs every 30 seconds. Calling start again with matching intents replaces
    // these alarms rather than adding more.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), frequentMS, frequentPendingIntent);
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), infrequentMS, infrequentPendingIntent);

  }

  // force immediate frequent tasks

  public static void syncFrequentNow(Context context, Class<?> clz) {

    // frequent
    Intent frequent = new Intent(context, clz);
    frequent.putExtra(EXTRA_ACTION, FREQUENT_TASKS);
    // The separate request code keeps this one-shot PendingIntent apart from the repeating one, so
    // setting it leaves the repeating alarm intact.
    PendingIntent frequentPendingIntent = PendingIntent.getService(context, FREQUENT_TASKS_NOW, frequent, 0);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Log.i(TAG, "sync frequent now...");
    sCancelled = true;

    // RTC does not wake the device; while it sleeps, the alarm is delivered at the next wake.
    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), frequentPendingIntent);

  }

  // force immediate inrequent tasks

  public static void syncInfrequentNow(Context context, Class<?> clz) {

    Intent infrequent = new Intent(context, clz);
    infrequent.putExtra(EXTRA_ACTION, INFREQUENT_TASKS);
    // Uses the INFREQUENT_TASKS_NOW request code, so it leaves the repeating infrequent alarm in
    // place.
    PendingIntent infrequentPendingIntent = PendingIntent.getService(context, INFREQUENT_TASKS_NOW, infrequent, 0);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Log.i(TAG, "sync infrequent now...");

    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), infrequentPendingIntent);

  }

  @Override
  protected void onHandleIntent(Intent intent) {

    List<Task> tasks = null;

    ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Offline intents run no tasks but still reach the reset of sCancelled below.
    boolean online = (cmgr.getBackgroundDataSetting() && (cmgr.getActiveNetworkInfo() != null));

    if (online) {

      mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      mApiUrl = mPrefs.getString(PREFS_API_URL, "");

      // device info
      //
      // NB. add this to any data entry
      //
      mDeviceInfo = LeadCaptureApplication.getDeviceInfoAsXML();

      // A missing extra defaults to the frequent list; any other value leaves tasks null, so
      // nothing runs.
      switch (intent.getIntExtra(EXTRA_ACTION, FREQUENT_TASKS)) {

        case FREQUENT_TASKS:
          tasks = frequentTasks();
          break;

        case INFREQUENT_TASKS:
          tasks = infrequentTasks();
          break;

      }

      if (tasks != null) {

        try {

          // executeTasks catches task errors itself, so the timestamp and broadcast still follow
          // when some tasks failed or a timeout ended the list early.
          executeTasks(tasks);

          // track last complete sync

          mPrefs.edit().putLong(PREFS_LAST_SYNC, DateTime.now(TimeZone.getDefault()).getMilliseconds(TimeZone.getDefault()) ).apply();

          // notify UI of completion

          Intent localIntent = new Intent(ACTION_FINISHED);
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

        } catch (Exception e) {

          Log.i(TAG, "sync error: " + e.getMessage());
          e.printStackTrace();

        }

      }

    }

    sCancelled = false;

  }

  protected abstract List<Task> frequentTasks();

  protected abstract List<Task> infrequentTasks();

  protected abstract Notification buildNotification(String appName, String status, int icon, int index, int total);

  /**
   * mTask is filled from setTask inside this constructor, before subclass fields are initialised,
   * so setTask must not depend on them.
   */
  protected abstract class Task {

    private String mTask = null;

    public Task() {

      mTask = setTask();

    }

    protected String getTask() {

      return mTask;

    }

    public abstract String setTask();

    protected void execute() {

    }
  }

  protected final String getApiUrl() {

    return mApiUrl;

  }

  /**
   * Timestamps are strings stored under the task key itself; mPrefs must already be set by
   * onHandleIntent.
   */
  protected final String getLastTS(String task, String defaultTs) {

    return mPrefs.getString(task, defaultTs);

  }

  protected final void setLastTS(String task, String ts) {

    mPrefs.edit().putString(task, ts).apply();

  }

  private void showNotification(boolean enable, String status, int icon) {

    Notification notification;

    NotificationManager notifyMgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Built even when cancelling; if the subclass returns null, both notify and cancel are
    // skipped.
    notification = buildNotification(getResources().getString(R.string.app_name), status, icon, mIndex, mTotal);

    if (notification != null) {

      if (enable) {

        notifyMgr.notify(NOTIFY_SYNCING_ID, notification);

      } else {

        notifyMgr.cancel(NOTIFY_SYNCING_ID);

      }

    }

  }

  /**
   * Runs tasks in list order, updating the notification before each one.
   */
  private void executeTasks(List<Task> tasks) {

    mIndex = 0;
    mTotal = tasks.size();

    try {

      for (Task task : tasks) {

        try {

          mIndex++;

          notifyActive();

          Log.i(TAG, "executeTasks: " + task.getTask());
          task.execute();

        } catch (Exception e) {

          Class<?> clz = e.getClass();

          // Compares exact classes, so subclasses of these exceptions are only logged and the loop
          // continues. Example: with three tasks and a ConnectException in the first, the other
          // two are skipped.
          if ( (clz == SocketTimeoutException.class) || (clz == ConnectException.class) ) {

            // offline at present, exit quietly

            Log.i(TAG, "not online, aborting");
            break;

          } else {

            Log.i(TAG, "sync exception (" + task.getTask() + "): " + e.getMessage());

          }

        }

        // Applies after every task that does not break out of the loop, including the last.
        SystemClock.sleep(500);

      }

    } finally {

      // Placed in finally so the ongoing notification is removed whether the loop ends normally,
      // by break or by an unexpected throw.
      notifyIdle();

    }

  }

  private void notifyIdle() {

    showNotification(false, getString(R.string.syncing), R.drawable.ic_sync);

  }

  private void notifyActive() {

    showNotification(true, getString(R.string.syncing), R.drawable.ic_sync);

  }

}
