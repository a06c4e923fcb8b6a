/*
 * Queues incoming deep-link intents and dispatches them once the app can show them. A request is
 * queued and onboarding is marked finished. When a user is logged in and an activity is on top,
 * the queue head is handled at once; otherwise the intent is redirected to SplashActivity.
 * Handling extracts the link's url parameter and passes it to a matching DeepLinkManager or,
 * failing that, to the Router.
 */
package egnc.moh.obdetia.nativeLib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.util.ActivityUtils;
import com.welvolor.log.EvydLog;
import com.welvolor.mobile.scheme.scheme.Router;

import egnc.moh.base.account.AccountManager;
import egnc.moh.base.utils.ExceptionUtils;
import egnc.moh.base.utils.deeplink.DeepLinkFactory;
import egnc.moh.base.utils.deeplink.DeepLinkManager;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.obdetia.nativeLib.SplashActivity;
import egnc.moh.obdetia.scheme.OnBoardingManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SchemeOpenManager {

    /**
     * Pending requests in arrival order; each handleDeepLink call consumes one through
     * getSchemeIntent.
     */
    private Queue<Intent> mRequestQueue  = new LinkedList<>();

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation guarantees there is only one.
     */
    private static class InnerHolder {
        private static SchemeOpenManager instance = new SchemeOpenManager();
    }

    private SchemeOpenManager() {
    }

    public static SchemeOpenManager getInstance() {
        return InnerHolder.instance;
    }

    public void handleSchemeRequest(Context context, Intent intent){
        try {
            mRequestQueue.offer(intent);
            OnBoardingManager.Companion.getInstance().onBoardingFinished();
            if (AccountManager.getInstance().isLogin() && ActivityUtils
                    .getTopActivity() != null) {
                handleDeepLink();
            } else {
                // The queue holds this same Intent object, so the class change made here is also
                // visible in the queued entry.
                intent.setClass(context, SplashActivity.class);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // Failures are printed, written to the log file and reported as a DeepLink event
            // carrying the converted exception.
            ex.printStackTrace();
            EvydLog.INSTANCE.e2File("SchemeOpenManagerActivity", ExceptionUtils.convert(ex));
            Map<String, Object> detail = new HashMap<>();
            detail.put("exception", ExceptionUtils.convert(ex));
            LogReportUtils.getInstance().addDefaultLog("DeepLink", detail, new HashMap<String, String>());
        }
    }

    public void handleDeepLink() {
        try {
            // An empty queue yields a blank Intent whose data is null, so nothing is done.
            Uri uri = getSchemeIntent().getData();
            if (uri != null) {
                Map<String, Object> detail = new HashMap<>();
                detail.put("url", uri.toString());
                LogReportUtils.getInstance().addDefaultLog("DeepLink", detail, new HashMap<String, String>());

                // Only links whose host or path contains jump are dispatched; all others are only
                // logged.
                if ((uri.getHost() != null && uri.getHost()
                        .contains("jump")) || uri.getPath().contains("jump")) {
                    String url = uri.toString();
                    // The target is everything after the first url= following the first ?, taken
                    // raw from the string form and not decoded, so trailing parameters stay
                    // attached: a query a=1&url=X&b=2 yields X&b=2. A ? at index 0 or a missing
                    // url= drops the link without notice.
                    int index = url.indexOf("?");
                    if (index > 0) {
                        url = url.substring(index + 1);
                        int startIndex = url.indexOf("url=");
                        if (startIndex >= 0) {
                            url = url.substring(startIndex + 4);
                            DeepLinkManager deepLinkManager = DeepLinkFactory.createDeepLink(url);
                            if (deepLinkManager != null) {
                                deepLinkManager.handleDeepLink(url);
                            } else {
                                Router.getInstance().handle(url, null);
                            }
                        }
                    }

                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EvydLog.INSTANCE.e2File("SchemeOpenManagerActivity", ExceptionUtils.convert(ex));
            Map<String, Object> detail = new HashMap<>();
            detail.put("exception", ExceptionUtils.convert(ex));
            LogReportUtils.getInstance().addDefaultLog("DeepLink", detail, new HashMap<String, String>());
        }
    }

    /**
     * Never returns null: an empty queue gives a new empty Intent.
     */
    public Intent getSchemeIntent(){
        Intent schemeIntent = mRequestQueue.poll();
        if(schemeIntent != null){
            return schemeIntent;
        }
        return new Intent();
    }
}
