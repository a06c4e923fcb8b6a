/*
 * Runs an alert driven by start commands: a START flag wakes the screen for five seconds, sets the
 * music stream volume, plays a looping raw sound and begins repeating vibration, while a STOP flag
 * halts the sound and vibration. The MediaPlayer is created once in onCreate, reused by every
 * command and released in onDestroy. Vibration state lives in a static flag, so a repeated start
 * cancels the old pattern first. A LocalBinder hands bound clients this instance.
 */
package com.zb.floatservice;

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

import egnc.moh.obdetia.R;

public class FloatService extends Service {
    private MediaPlayer mediaPlayer;
    /**
     * Volume index handed to setStreamVolume; each command overwrites it before playback reads it.
     */
    private int volumeMediaPlayer=50;
    public static final String INTENT_VOLUME="intent_volume";
    public static final String INTENT_FLAG = "intent_flag";
    /**
     * A missing flag reads as 0, which matches neither case, so such a command only updates the
     * volume.
     */
    public static final int INTENT_FLAG_START = 0X01;
    public static final int INTENT_FLAG_STOP = 0X02;
    @Override
    public void onCreate() {
        super.onCreate();
        readyPlayer();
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
        // A null intent carries no flag, so nothing is started or stopped.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        int intentFlag = intent.getIntExtra(INTENT_FLAG, 0);
        // Volume is re-read on every command, so any intent without the extra, including STOP,
        // resets it to half the music stream's range: the 50 of 100 that the default stands for.
        volumeMediaPlayer= intent.getIntExtra(INTENT_VOLUME,((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);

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
        if (mediaPlayer != null &&mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 准备播放
     **/
    public void readyPlayer() {
        // MediaPlayer.create returns an already prepared player, so start can be called without
        // prepare.
        mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.sound );
        mediaPlayer.setLooping(true);       //单曲循环
    }

    /**
     * 开始播放
     **/
    private void startPlayer() {
        // Restarting while already playing stops and re-prepares first, so a second START begins
        // the sound from the beginning.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayer();
        }
        // setStreamVolume changes the device's music stream volume for every app, not only for
        // this player.
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         /*
         最后二个参数
         第一个是音量
         第二个代表标志位，这里为0
         * */
        mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC, volumeMediaPlayer,0);
        mediaPlayer.start();
    }

    /**
     * 暂停播放
     * stop()之后要调用prepare()函数，否则再次播放不会从头开始
     */
    private void stopPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 震动
    private static boolean isVirating = false;

    private void openVibrateRepeat(Context context) {
        // Cancelling first keeps repeated START commands from leaving an old pattern running.
        if (isVirating) {
            closeVirateRepeat(context);
        }
        isVirating = true;
        Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);

        // 等待与震动交替的时长：等待100，震动500，等待1000，震动1000
        long[] pattern = new long[]{100, 500, 1000, 1000};
        // 从下标2开始重复震动
        int repeat = 2;
        // The first pass waits 100ms, vibrates 500, waits 1000 and vibrates 1000; after that only
        // the last two entries repeat, 1000ms off and 1000ms on, until cancel.
        vibrator.vibrate(pattern, repeat);
    }

    private void closeVirateRepeat(Context context) {
        if (!isVirating) {
            return;
        }
        isVirating = false;
        Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    private final IBinder mBinder = new LocalBinder();

    // binder
    public class LocalBinder extends Binder {
        public FloatService getService() {
            return FloatService.this;
        }
    }

    /**
     * 开启提醒，音乐，震动，亮屏
     **/
    private void openRemind() {
        lightScreen();
        startPlayer(); //音乐提醒
        openVibrateRepeat(this);//震动提醒

    }

    /**
     * 关闭提醒
     **/
    private void closeRemind() {
        stopPlayer();//关闭音乐
        closeVirateRepeat(this);//关闭震动
    }

    /**
     * 唤醒屏幕，5秒后释放
     **/
    private void lightScreen() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            // The screen-dim lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
            // the Handler posts to the thread running this method, and the lock is released after
            // 5000ms regardless of any STOP in between.
            wl.acquire();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    wl.release();
                }
            }, 5000);
        } catch (Exception e) {
            // Failures here are only printed, so sound and vibration still start.
            e.printStackTrace();
        }

    }


}
