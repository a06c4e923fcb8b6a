/*
 * Requests a one-shot device location through Android's LocationManager and reports the result to
 * a single registered callback. getCurrentLocation asks for the fine and coarse location
 * permissions. When they are granted it can arm a main-thread timeout, then it calls getLocation,
 * which registers the shared inner listener for updates. The listener stops updates and delivers
 * the first fix that meets the accuracy limit, or reports a failure with provider states when a
 * provider is disabled. Every success or failure path clears the handler so that a late timeout
 * cannot report as well.
 */
package egnc.moh.base.utils;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.PermissionUtils;
import com.welvolor.log.EvydLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取地理位置
 */
public class LocationUtils {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile LocationUtils instance;

    /**
     * Minimum time between updates in milliseconds, passed to requestLocationUpdates; 10000 means
     * at most one fix every 10 seconds.
     */
    private int LOCATION_DIS_TIME = 10000;
    /**
     * Minimum distance in meters between updates; 0 means updates are not filtered by movement.
     */
    private int LOCATION_DIS = 0;
    private int LOCATION_PERIOD_TIME = 60000;
    /**
     * One listener is reused for every request, so each getLocation call re-registers the same
     * object and overwrites its accuracy limit.
     */
    private MyLocationListener mLocationListener = new MyLocationListener();
    /**
     * Set on each getLocation call and null before the first one, which is why the timeout task
     * checks it.
     */
    LocationManager mLocationManager;
    private Context mContext;
    private static String[] mLocationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private OnLocationCallBack mOnLocationCallBack;
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Private so that instances come only from getInstance, which passes the application context.
     */
    private LocationUtils(Context context) {
        this.mContext = context;
    }

    /**
     * The negative constants are failure codes passed to onFail.
     */
    public interface OnLocationCallBack {
        int ERROR_NO_START_LOCATION = -10001;
        int ERROR_PERMISSION_DENY = -10002;
        int ERROR_PERMISSION_MISS = -10003;
        int ERROR_TIME_OUT = -10004;
        int ERROR_DEFAULT = -1;

        void onLocation(Location location);


        void onFail(int failCode);

        /**
         * Used only with ERROR_NO_START_LOCATION; the map carries each provider's enabled flag and
         * the name of the disabled provider.
         */
        void onFail(int failCode, Map<String, Object> paramMap);
    }

    /**
     * 获取LocationUtils
     */
    public static LocationUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationUtils.class) {
                if (instance == null) {
                    instance = new LocationUtils(context.getApplicationContext());
                }
            }

        }
        return instance;

    }

    /**
     * 需要判断权限等结果
     */
    public void setOnLocationCallBack(OnLocationCallBack onLocationCallBack) {
        this.mOnLocationCallBack = onLocationCallBack;
    }


    /**
     * 获取当前定位
     *
     * @param timeOut        (秒数) 超过该时间内,未定位成功/未超过规定精度. 返回定位失败,不再定位
     * @param requestAccuracy (米数) 要求的定位精度,不大于0时不限制精度.
     */
    public void getCurrentLocation(final int timeOut, final int requestAccuracy) {

        //获取地理位置
        PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {

                        if (timeOut > 0 && checkLocationPermissions()) {
                            // Drops a timeout left by an earlier request so that only the new one
                            // can fire.
                            handler.removeCallbacksAndMessages(null);
                            // Updates are removed before the failure is reported, so no fix is
                            // delivered after a timeout.
                            handler.postDelayed(() -> {
                                if (mLocationManager != null) {
                                    EvydLog.d("getCurrentLocation", "getLocation: 定位超时了,移除监听", null);
                                    mLocationManager.removeUpdates(mLocationListener);
                                }
                                onLocationFail(OnLocationCallBack.ERROR_TIME_OUT);
                            }, timeOut * 1000L);
                        }
                        // Runs even when no timeout was armed; getLocation repeats the permission
                        // check itself.
                        getLocation(requestAccuracy);
                    }

                    @Override
                    public void onDenied() {
                        onLocationFail(OnLocationCallBack.ERROR_PERMISSION_DENY);
                    }


                })
                .request();
    }


    /**
     * 获取地理位置
     * 且开启定位
     * 注意:用户在手动关闭定位,系统设置中关闭当前应用定位权限时,需要对该情况做出判断
     * ```
     * if 用户手动关闭定位
     * return {@link LocationUtils.OnLocationCallBack#ERROR_NO_START_LOCATION}
     * if 系统设置中关闭当前应用定位权限
     * return {@link LocationUtils.OnLocationCallBack#ERROR_PERMISSION_MISS}
     * ```
     *
     * @param requestAccuracy (米数) 要求的定位精度,不大于0时不限制精度.
     */
    public void getLocation(int requestAccuracy) {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);


        //检查定位权限
        if (!checkLocationPermissions()) {
            onLocationFail(OnLocationCallBack.ERROR_PERMISSION_MISS);
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        mLocationListener.setRequestAccuracy(requestAccuracy);


        //注册监听函数
        mLocationManager.requestLocationUpdates(LOCATION_DIS_TIME, LOCATION_DIS, criteria, mLocationListener, Looper.myLooper());


    }

    private boolean checkLocationPermissions() {
        return PermissionUtils.isGranted(mLocationPermissions);
    }

    /**
     * Clears any pending timeout before reporting so that a failure is reported once; with no
     * callback set, the failure is silent.
     */
    private void onLocationFail(int errorCode) {
        handler.removeCallbacksAndMessages(null);
        if (mOnLocationCallBack != null) {
            mOnLocationCallBack.onFail(errorCode);
        }
    }

    class MyLocationListener implements LocationListener {

        /**
         * Accuracy limit in meters; a value of 0 or less, including the default -1, accepts the
         * first fix whatever its accuracy.
         */
        private int requestAccuracy = -1;

        public MyLocationListener() {
        }

        public void setRequestAccuracy(int requestAccuracy) {
            this.requestAccuracy = requestAccuracy;

        }

        @Override
        public void onLocationChanged(Location location) {

            EvydLog.d("MyLocationListener", "onLocationChanged: (" + location.getLatitude() + " ," + location.getLongitude() + " ," + location.getAccuracy() + ")"
                    + "--->requestAccuracy:" + requestAccuracy, null);

            // A fix is accepted unless a positive limit is set and the accuracy radius exceeds it.
            // Example: with limit 50, accuracy 80.0 keeps waiting and 30.0 is delivered; with
            // limit 0 any fix is delivered.
            if (!(requestAccuracy > 0 && location.getAccuracy() > requestAccuracy)) {
                //能获的定位,则移除监听,停止定位,做出闭环处理
                mLocationManager.removeUpdates(this);

                // Cancels the timeout so that it cannot report failure after a success.
                handler.removeCallbacksAndMessages(null);
                if (mOnLocationCallBack != null) {
                    mOnLocationCallBack.onLocation(location);
                }
            } else {
                EvydLog.d("MyLocationListener", "收到的数据精度为: " + location.getAccuracy() + ",继续等待", null);
            }


        }


        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        // Provider(如上例中的GPS)被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
        }

        // Provider(如上例中的GPS)被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {

            // A disabled provider ends the whole request: updates and the timeout are both stopped
            // before the failure is reported.
            mLocationManager.removeUpdates(this);

            handler.removeCallbacksAndMessages(null);


            if (mOnLocationCallBack != null) {

                // One entry per known provider, mapped to its enabled flag, plus "provider" naming
                // the one that was disabled.
                Map<String, Object> paramMap = getAllProviders();
                paramMap.put("provider", provider);
                // isLocationEnabled exists only from API 28, so the device-wide switch is reported
                // only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    paramMap.put("location_enabled", checkLocationEnable());
                }
                mOnLocationCallBack.onFail(OnLocationCallBack.ERROR_NO_START_LOCATION, paramMap);
            }

        }

    }

    /**
     * 检查手动关闭定位时
     */
    private boolean checkLocationEnable() {
        if (mLocationListener == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        return mLocationManager.isLocationEnabled();
    }

    /**
     * The map is sized to the provider count and stays empty when the manager lists no providers.
     */
    private Map<String, Object> getAllProviders() {
        if (mLocationListener == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        List<String> providers = mLocationManager.getAllProviders();
        int providerCount = providers.size();
        Map<String, Object> paramMap = new HashMap<>(providerCount);
        if (providerCount > 0) {
            for (String provider : providers) {
                paramMap.put(provider, mLocationManager.isProviderEnabled(provider));
            }

        }
        return paramMap;
    }


}
