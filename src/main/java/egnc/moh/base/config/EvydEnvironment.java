/*
 * Keeps which of three backend environments the app uses and the base address of each, along with
 * the application object and two optional callback hooks. init must run before getApp; it fills
 * the address map and restores the environment saved in shared preferences, saving Product when
 * nothing is stored yet. switchEnv changes the in-memory value and the stored ordinal together,
 * and getBaseUrl reads the in-memory value. The web view and tracking calls forward to hooks that
 * other code assigns.
 */
package egnc.moh.base.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.blankj.utilcode.util.ProcessUtils;
import com.blankj.utilcode.util.SPUtils;
import com.welvolor.log.EvydLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 环境切换, 目前三种环境
 */
public class EvydEnvironment {

    private static final String TAG = "Environment";
    private static final String BASE_URL_PREVIEW = "https://www.healthapp.gov.bn";//预览环境
    private static final String BASE_URL_UAT = "https://www.uatbruhealthapp.gov.bn";
    private static final String BASE_URL_PRODUCT = "https://www.healthinfo.gov.bn";

    @SuppressLint("StaticFieldLeak")
    private static Application appContext;
    private static final Map<Environments, String> addressMap = new HashMap<>();
    private static Environments mCurrentEnvironment;
    /**
     * Makes init run its setup once; volatile together with the synchronized init lets later
     * callers see the flag once it is set.
     */
    private static volatile boolean initialized = false;
    public static IFirebaseTrackUser firebaseTrackUser;
    public static IOpenWebView openWebView;

    public enum Environments {
        Preview,//预览环境
        Product,//生产环境
        UAT,//模拟环境
    }

    /**
     * Throws rather than returning null when init has not run in this process, and puts the
     * process name in the message.
     */
    public static Application getApp() {
        Application application = appContext;
        if (application == null) {
            String processName = ProcessUtils.getCurrentProcessName();
            throw new RuntimeException("app is null, process name" + processName);
        }
        return appContext;
    }

    /**
     * 多次init的顺序可能导致mCurrentEnvironment为init_environment
     *
     * @param app  application context
     * @param from source. who init
     */
    public static synchronized void init(Application app, String from) {
        if (!initialized) {
            EvydLog.d(TAG, "[source:" + from + "] environment init start", null);
            Environments initEnvironment = getInitEnvironment();
            appContext = app;
            addressMap.put(Environments.Preview, BASE_URL_PREVIEW);
            addressMap.put(Environments.Product, BASE_URL_PRODUCT);
            addressMap.put(Environments.UAT, BASE_URL_UAT);

            // On a first install nothing is stored, so this returns the field, which is still
            // null, and the branch below saves Product.
            mCurrentEnvironment = getCurrentEnvironment();
            if (mCurrentEnvironment == null) {
                mCurrentEnvironment = initEnvironment;
                switchEnv(mCurrentEnvironment);//这里设置一下init_environment为当前的能环境, 目的是第一次设置后下次读取这个
            }
            initialized = true;
            EvydLog.d(TAG, "environment inited, current environment is " + mCurrentEnvironment.toString(), null);
        } else {
            EvydLog.d(TAG, "[source:" + from + "] environment has been inited", null);
        }
    }

    /**
     * 初始环境, 固定为生产环境
     */
    private static Environments getInitEnvironment() {
        return Environments.valueOf("Product");
    }

    /**
     * 存在于sp内的(切换环境后的)当前环境
     */
    public static Environments getCurrentEnvironment() {
        //这里第一次获取的可能为null
        int orientalCode = SPUtils.getInstance().getInt("env");
        // SPUtils.getInt returns -1 for a missing key. Any other value is an enum ordinal, for
        // example 2 maps to UAT, so reordering the enum would remap saved choices.
        if (orientalCode == -1) {
            return mCurrentEnvironment;
        } else {
            return  Environments.values()[orientalCode];
        }
    }

    public static Map<Environments, String> getAllServiceAddress() {
        return addressMap;
    }

    public static String getBaseUrl() {
        //默认生产环境
        String host = addressMap.get(mCurrentEnvironment);
        // Before init the field is null, and HashMap.get(null) returns null here, so the
        // production address is returned.
        return host == null || TextUtils.isEmpty(host) ? BASE_URL_PRODUCT : host;
    }

    /**
     * 切换环境并持久化到sp
     * @param env environment
     */
    public static void switchEnv(Environments env) {
        mCurrentEnvironment = env;
        // Stores the ordinal, not the name: Preview is 0, Product 1, UAT 2.
        SPUtils.getInstance().put("env", mCurrentEnvironment.ordinal());
    }

    public static void openSelfWebView(String dest, String options) {
        // Does nothing while no hook is set. This short form passes no inject page, no activity
        // and request code 0.
        if (openWebView != null) openWebView.openWebView(dest, options, null, null, 0);
    }

    public static void openWebView(String dest, String options) {
        openSelfWebView(dest, options);
    }

    public static void openSelfWebView(String dest, String options, String injectPage, Activity context, int requestCode) {
        if (openWebView != null)
            openWebView.openWebView(dest, options, injectPage, context, requestCode);
    }

    public static void updateFireBaseTrackUserId(String value) {
        // Does nothing while no tracking hook is assigned.
        if (firebaseTrackUser != null) firebaseTrackUser.update(value);
    }

    public interface IOpenWebView {
        void openWebView(String dest, String optionJson, String injectPage, Activity activity, int requestCode);
    }

    public interface IFirebaseTrackUser {
        void update(String value);
    }
}
