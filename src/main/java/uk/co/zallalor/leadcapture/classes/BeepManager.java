/*
 * Gives audible and tactile feedback. The constructor reads two on/off flags from the app's
 * default shared preferences, and the setters write them back while updating the in-memory copy.
 * playBeepSoundAndVibrate checks the flags, then plays a beep from a raw resource on the
 * notification stream, vibrates, or both. Each beep uses a fresh MediaPlayer that releases itself
 * when it finishes or fails.
 */
package uk.co.zallalor.leadcapture.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

import uk.co.zallalor.leadcapture.R;

public final class BeepManager {

    private static final float BEEP_VOLUME = 1.0f;
    private static final long VIBRATE_DURATION = 200L;

    private static final String TAG = BeepManager.class.getSimpleName();

    private static final String PREF_BEEP_ENABLED = TAG + ".beepEnabled";
    private static final String PREF_VIBRATE_ENABLED = TAG + ".vibrateEnabled";

    /**
     * This initial true is replaced in the constructor, where a missing preference reads as false,
     * so the beep stays off until setBeepEnabled(true) is called.
     */
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled = false;

    private final Context       mContext;
    private SharedPreferences   mPrefs;

    public BeepManager(final Activity activity) {
        // Makes the volume keys adjust the notification stream while this activity is in front,
        // which is the same stream the beep plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        // Keeping the application context means the manager does not hold on to the activity
        // itself.
        mContext = activity.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        mBeepEnabled = mPrefs.getBoolean(PREF_BEEP_ENABLED, false);
        mVibrateEnabled = mPrefs.getBoolean(PREF_VIBRATE_ENABLED, false);
    }

    public boolean isBeepEnabled() {
        return mBeepEnabled;
    }

    public void setBeepEnabled(boolean enabled) {
        // apply() saves in the background, and the field is updated at once so later reads don't
        // wait for the write.
        mPrefs.edit().putBoolean(PREF_BEEP_ENABLED, enabled).apply();
        mBeepEnabled = enabled;
    }

    public boolean isVibrateEnabled() {
        return mVibrateEnabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(PREF_VIBRATE_ENABLED, enabled).apply();
        mVibrateEnabled = enabled;
    }

    /**
     * Synchronized so concurrent callers run the flag checks one at a time; each beep still gets
     * its own player.
     */
    public synchronized void playBeepSoundAndVibrate() {
        if (mBeepEnabled) {
            playBeepSound();
        }
        if (mVibrateEnabled) {
            final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Returns the started player, or null if the resource could not be loaded. The completion and
     * error listeners release the player, so callers need not do it.
     */
    public MediaPlayer playBeepSound() {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.stop();
                mp.release();
                return true;
            }
        });

        try {
            final AssetFileDescriptor file = mContext.getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                // The raw resource is a slice of the packaged file, so the offset and length are
                // passed along with the descriptor; the descriptor can be closed once the data
                // source is set.
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            // prepare() is synchronous, so start() runs only on a player that is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();

            return mediaPlayer;

        } catch (IOException e) {
            // The player never started on this path, so no listener will fire, and it has to be
            // released here.
            mediaPlayer.release();
            return null;

        }
    }

}
