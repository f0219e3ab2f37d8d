package uk.co.zallalor.leadcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import leadcaptureservice.LeadCaptureService;
import uk.co.zallalor.leadcapture.application.LeadCaptureApi;
import uk.co.zallalor.leadcapture.application.LeadCaptureApplication;
import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;
import uk.co.zallalor.leadcapture.data.DatabaseHelper;

/** Shared set-up for the tests: each test gets a new application, so the singletons start over. */
public final class TestSupport {

    private static boolean sServiceStarted;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ExhibitionManager manager() {
        return ExhibitionManager.getInstance(app());
    }

    /** Drops the singletons that hold the previous test's application context. */
    public static void reset() {
        clear(ExhibitionManager.class, "sExhibitionManager");
        clear(DatabaseHelper.class, "sInstance");
        clear(EventBus.class, "defaultInstance");
    }

    private static void clear(Class<?> clz, String field) {
        try {
            Field f = clz.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stand-in of the web service in this process, at the port of api_url_live, unless
     * one listens there already (started by its own command).
     */
    public static synchronized void startService() {
        if (sServiceStarted) {
            return;
        }
        int port = Uri.parse(app().getString(R.string.api_url_live)).getPort();
        try {
            new LeadCaptureService(Paths.get(LeadCaptureService.DEFAULT_DATA)).start(port);
        } catch (BindException e) {
            // the stand-in's own command has it running
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sServiceStarted = true;
    }

    /** A URL of this machine where nothing listens. */
    public static String deadApiUrl() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Chooses the exhibition today with its products from the service, as the code screen does. */
    public static void chooseExhibition(String code) {
        LeadCaptureApi.ApiResponse response = new LeadCaptureApi().getExhibitorProducts(
                LeadCaptureApplication.getInstance().getApiUrl(), code);
        LeadCaptureApi.ExhibitorProductsResponse data = (LeadCaptureApi.ExhibitorProductsResponse) response.getData();
        manager().saveExhibitorProducts(code, data.getExhibitorProducts(), true);
        manager().setExhibition(code, data.getExhibitionName(), DateHelper.todayAsString());
    }

    /** Lets the sync service run: Robolectric reports background data off until told. */
    public static void allowBackgroundData() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
    }

    public static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String latestMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    public static void answerYes() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background work posts its results. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
