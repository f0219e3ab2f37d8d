/*
 * Supplies the sync base class with its task lists and its notification. The frequent run
 * downloads exhibitor products for the current exhibition, then uploads pending attendee
 * interests; the infrequent run purges through ExhibitionManager. Tasks use the base class's
 * preferences and API URL, which are set before any task runs. They report changes to the UI by
 * posting EventBus messages. Product downloads are incremental: a last-modified timestamp is
 * stored under the task key and reset whenever the exhibition code changes.
 */
package uk.co.zallalor.leadcapture.application;

import android.app.Notification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import uk.co.zallalor.leadcapture.classes.AttendeeInterest;
import uk.co.zallalor.leadcapture.classes.DataChangedMessage;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;
import uk.co.zallalor.leadcapture.classes.InvalidAttendeesMessage;
import uk.co.zallalor.leadcapture.classes.UploadCompleteMessage;

/**
 * Background sync tasks for lead capture
 *
 */

public class LeadCaptureSyncService extends SyncServiceBase {

  public static final String PERM_PRIVATE = LeadCaptureApplication.PACKAGE_PREFIX + "PRIVATE";
  /**
   * Preference key holding the exhibition code that the stored product timestamp belongs to.
   */
  public static final String PREFS_LAST_EXHIBITION_CODE =  TAG + ".lastExhibitionCode";

  @Override
  protected List<Task> frequentTasks() {

    // List order is execution order. A timeout or connection failure in the download stops the
    // run, so the upload is skipped for that cycle.
    List<Task> tasks = new ArrayList<>();

    // 1. download exhibitor products
    tasks.add( new DownloadExhibitorProducts() );

    // 2. upload attendee interests
    tasks.add( new UploadAttendeeInterests() );

    return tasks;

  }

  @Override
  protected List<Task> infrequentTasks() {

    List<Task> tasks = new ArrayList<>();

    // 1. routine purge
    tasks.add( new Purge() );

    return tasks;

  }

  @Override
  protected Notification buildNotification(String appName, String status, int icon, int index, int total) {

    // Ongoing notification showing the app name and status text.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
      .setSmallIcon(icon)
      .setContentTitle(appName)
      .setOngoing(true)
      .setContentText(status);

    Notification notification = builder.build();

    // These flags stop the user from clearing the notification while a sync runs; the base class
    // cancels it once the task list ends.
    notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

    return notification;

  }

  /**
   * Each key names a task in the logs and also serves as the preference key for that task's stored
   * timestamp via getLastTS/setLastTS.
   */
  public interface SyncTasks {

    String ROUTINE_PURGE = "task.routine.purgeLog";

    String DOWNLOAD_EXHIBITOR_PRODUCTS = "task.download.exhibitorProducts";
    String UPLOAD_ATTENDEE_INTERESTS = "task.upload.attendeeInterests";

  }

  /**
   * Runs only on the infrequent schedule.
   */
  private class Purge extends SyncServiceBase.Task {

    @Override
    public String setTask() {
      return SyncTasks.ROUTINE_PURGE;
    }

    @Override
    public void execute() {

      super.execute();

      // get exhibition
      ExhibitionManager em = ExhibitionManager.getInstance(getApplicationContext());
      em.purge();

    }

  }

  private class UploadAttendeeInterests extends SyncServiceBase.Task {

    @Override
    public String setTask() {
      return SyncTasks.UPLOAD_ATTENDEE_INTERESTS;
    }

    @Override
    protected void execute() {

      super.execute();

      ExhibitionManager em = ExhibitionManager.getInstance(getApplicationContext());
      LeadCaptureApi api = new LeadCaptureApi();

      // Each record is sent in its own request; an empty list posts no messages at all.
      List<AttendeeInterest> records = em.getAttendeeInterests();

      if (records.size() > 0) {

        int invalidAttendees = 0;

        for (AttendeeInterest rec : records) {

          LeadCaptureApi.ApiResponse putResponse = api.putAttendeeInterest(getApiUrl(), rec);

          // A successful response marks the record uploaded as valid. A complete but unsuccessful
          // response marks it uploaded as invalid and counts it. A response that is not complete
          // leaves the record unmarked.
          if (putResponse.getSuccess()) {

            em.markAttendeeInterestUploaded(rec.getId(), true);

          } else {

            if (putResponse.isComplete()) {

              em.markAttendeeInterestUploaded(rec.getId(), false);
              invalidAttendees++;

            }

            Log.i(TAG, "putAttendeeInterest: " + putResponse.getError());
          }

        }

        // Posted once after the loop whenever there was at least one record, even if every put
        // failed.
        EventBus.getDefault().post(new UploadCompleteMessage());

        // Example: three records where one gets a complete, unsuccessful response give
        // invalidAttendees = 1, so both messages are posted.
        if (invalidAttendees > 0) {

          Log.i(TAG, "invalid attendees");
          EventBus.getDefault().post(new InvalidAttendeesMessage());

        }

      }

    }

  }

  private class DownloadExhibitorProducts extends SyncServiceBase.Task {

    @Override
    public String setTask() {
      return SyncTasks.DOWNLOAD_EXHIBITOR_PRODUCTS;
    }

    @Override
    public void execute() {

      super.execute();

      // get exhibition
      ExhibitionManager em = ExhibitionManager.getInstance(getApplicationContext());
      String code = em.getExhibitionCode();

      // The empty default never equals a non-empty code, so the first run for any exhibition takes
      // the reset branch.
      String last = mPrefs.getString(PREFS_LAST_EXHIBITION_CODE, "");

      // With no exhibition code, nothing is downloaded and the stored code and timestamp stay as
      // they are.
      if (code.length() > 0) {

        String modifiedSince;

        if (code.equals(last)) {

          // Same exhibition: resume from the timestamp stored under this task key, or from MIN_TS
          // if none is stored.
          modifiedSince = getLastTS(getTask(), LeadCaptureApi.MIN_TS);

        } else {

          // A new or changed exhibition code restarts from the base timestamp and records the
          // code with that timestamp, so a failed download starts from the base again and the
          // next successful run downloads incrementally.
          modifiedSince = LeadCaptureApi.MIN_TS;
          mPrefs.edit().putString(PREFS_LAST_EXHIBITION_CODE, code).apply();
          setLastTS(getTask(), modifiedSince);

        }

        LeadCaptureApi api = new LeadCaptureApi();
        LeadCaptureApi.ApiResponse response = api.getExhibitorProducts(getApiUrl(), code, modifiedSince);

        if (response.getSuccess()) {

          LeadCaptureApi.ExhibitorProductsResponse exhibitorProducts = (LeadCaptureApi.ExhibitorProductsResponse)response.getData();

          // Saved before the timestamp moves forward, so if saving throws, the stored timestamp is
          // kept and the same range is requested again.
          em.saveExhibitorProducts(code, exhibitorProducts.getExhibitorProducts(), false);

          if ( exhibitorProducts.getExhibitorProducts().size() > 0 ) {

            Log.i(TAG, "products updated");
            EventBus.getDefault().post(new DataChangedMessage());

          }

          // The next run asks only for changes after the server's last-modified value. An
          // unsuccessful response leaves the timestamp unchanged.
          setLastTS(getTask(), exhibitorProducts.getLastModified());

        }


      }

    }

  }

}
