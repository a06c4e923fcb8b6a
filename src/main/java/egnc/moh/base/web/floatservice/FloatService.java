/*
 * Runs a reminder as an Android service driven by start commands that carry a flag and an optional
 * volume. A start keeps the screen on for five seconds, plays a looping sound at the chosen
 * music-stream volume and begins a repeating vibration. A stop halts the sound and cancels the
 * vibration. The player is created once in onCreate, kept prepared between reminders and released
 * in onDestroy.
 */
package egnc.moh.base.web.floatservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import egnc.moh.base.R;

/**
 * 提醒Service：亮屏、循环播放铃声并重复震动
 */
public class FloatService extends Service {

    public static final String INTENT_FLAG = "intent_flag";

    public static final int INTENT_FLAG_START = 1;
    public static final int INTENT_FLAG_STOP = 2;

    /**
     * Static, so every instance in the process shares it; it is true while a vibration started by
     * openVibrateRepeat has not yet been cancelled.
     */
    private static boolean isVirating = false;

    private final IBinder mBinder = new LocalBinder();

    private MediaPlayer mediaPlayer;

    public static final String INTENT_VOLUME = "intent_volume";

    /**
     * Passed straight to AudioManager.setStreamVolume for STREAM_MUSIC, so it is a stream volume
     * index, and it persists across start commands.
     */
    private int volumeMediaPlayer;

    public FloatService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        volumeMediaPlayer = defaultVolume();
        readyPlayer();
    }

    /** Half the music stream's range: the 50 of 100 that the default volume stands for. */
    private int defaultVolume() {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        int intentFlag = intent.getIntExtra(INTENT_FLAG, 0);
        // A missing extra yields defaultVolume, so a start without a volume resets the level: with
        // a stream maximum of 15 it becomes 15 / 2 = 7.
        int intentVolume = intent.getIntExtra(INTENT_VOLUME,defaultVolume());
        // A volume of 0 is ignored, so the last value (the default at first) is kept.
        if(intentVolume != 0){
            volumeMediaPlayer  = intentVolume;
        }
        // A flag of 0 (absent) or any other value matches no case, so the command only updates the
        // volume.
        switch (intentFlag) {
            case INTENT_FLAG_START:
                openRemind();
                break;
            case INTENT_FLAG_STOP:
                closeRemind();
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (null != mediaPlayer) {
            mediaPlayer.release(); // 注意释放资源
            mediaPlayer = null;
        }
    }

    public class LocalBinder extends Binder {
        public FloatService getService() {
            return FloatService.this;
        }
    }

    public void readyPlayer() {
        mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.sound);
        // MediaPlayer.create returns an already prepared player, so start can be called directly;
        // looping keeps the sound going until stopPlayer.
        mediaPlayer.setLooping(true);
    }

    /**
     * 播放铃声
     */
    private void startPlayer() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            stopPlayer();
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // This sets the device-wide music volume, not only this player's; flag 0 shows no volume
        // UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMediaPlayer, 0);
        mediaPlayer.start();
    }

    private void stopPlayer() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            try {
                // After stop, a MediaPlayer must be prepared again before start is legal, so this
                // keeps the player ready for the next reminder.
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openVibrateRepeat(final Context context) {
        if (isVirating) {
            closeVirateRepeat(context);
        }
        isVirating = true;
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Entries alternate wait and vibrate times in ms; with repeat index 2 it waits 100,
        // vibrates 500, then cycles wait 1000, vibrate 1000 until cancelled.
        long[] pattern = {100, 500, 1000, 1000};
        mVibrator.vibrate(pattern, 2);           //第二个参数是从数组哪个下标开始重复，-1为不重复
    }

    private void closeVirateRepeat(final Context context) {
        if (isVirating) {
            isVirating = false;
            Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.cancel();
        }
    }

    private void openRemind() {
        lightScreen();
        startPlayer();
        openVibrateRepeat(this);
    }

    private void closeRemind() {
        stopPlayer();
        closeVirateRepeat(this);
    }

    private void lightScreen() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            @SuppressLint("InvalidWakeLockTag")
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wl.acquire();
            // The Handler binds to the calling thread's looper, the main thread that runs
            // onStartCommand, and releases the lock after 5000 ms.
            Handler handler = new Handler();
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    wl.release();
                }
            };
            handler.postDelayed(mRunnable, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
