/*
 * Keeps one process-wide record of the latest navigation: the route being opened, its page
 * parameters, the route of the page that was on top when it was opened, and a page id looked up
 * from that route. The route-to-page-id table is built once, in the constructor, by reflecting
 * over the String fields of RouteConstants. setParams must run for each navigation before getPath,
 * getPageId, getLastPath or getPageParams describe it. The fields are plain and unlocked, and each
 * setParams call overwrites all four values.
 */
package egnc.moh.base.utils.eventlog.manager;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ActivityUtils;

import egnc.moh.base.config.LogReportNames;
import egnc.moh.base.config.RouteConstants;
import egnc.moh.base.pages.LogActionActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RouterHelper {
    /**
     * mLastPath is the route of whatever activity was on top when setParams ran, not the route of
     * the target page.
     */
    private String mPath, mPageId, mLastPath;
    private Map mParams;
    private static volatile RouterHelper instance;
    /**
     * Route value to page id, filled once by mergePath2PageId and only read afterwards by
     * handlePageId.
     */
    private Map<String, String> mRouteMaps;

    private RouterHelper() {
        mergePath2PageId();
    }

    /**
     * Double-checked lazy creation; the volatile field lets a thread that skips the lock still see
     * a fully built instance.
     */
    public static RouterHelper getInstance() {
        if (instance == null) {
            synchronized (RouterHelper.class) {
                if (instance == null) {
                    instance = new RouterHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 遍历当前页面配置的路由
     * 产生一个路由列表，如果存在{@link LogReportNames}
     * 取第一个值
     */
    private void mergePath2PageId() {
        mRouteMaps = new HashMap<>();
        // getDeclaredFields also returns non-public fields, hence setAccessible; field.get(null)
        // reads the field as a static value.
        Field[] fields = RouteConstants.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String className = field.getType().getSimpleName();
                // The type is matched by its simple name, so only String fields enter the table
                // and constants of other types are skipped.
                if ("String".equals(className)) {
                    String path = (String) field.get(null);
                    // 1. 用path作为pageId
                    String pageId = path;
                    LogReportNames logReportName = field.getAnnotation(LogReportNames.class);
                    // Example: a field holding "/a/b" annotated with values {"x", "y"} maps "/a/b"
                    // to "x"; without the annotation, or with an empty values array, it maps
                    // "/a/b" to "/a/b".
                    if (logReportName != null && logReportName.values().length > 0) {
                        // 2. 取logReportName第一个值作为pageId
                        pageId = logReportName.values()[0];
                    }
                    // Two fields holding the same route collapse to one entry, and the one
                    // reflected later wins; getDeclaredFields promises no particular order.
                    mRouteMaps.put(path, pageId);
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and left out of the table; the remaining
                // fields are still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * @param map  页面参数
     * @param path 当前跳转页面的路由
     */
    public void setParams(Map map, String path) {
        // setPath must come before handlePageId, which looks up mPath; handleLastPath records
        // whichever activity is on top at the moment of this call.
        mParams = map;
        setPath(path);
        handleLastPath();
        handlePageId();
    }

    private void setPath(String path) {
        this.mPath = path;
    }

    private void handleLastPath() {
        // 1. 是原生页面
        // 2 混合H5
        // 3. 纯H5页面
        if (ActivityUtils.getTopActivity() instanceof LogActionActivity) {
            setLastPath(((LogActionActivity) ActivityUtils.getTopActivity()).getPageRoute());
        } else if (ActivityUtils.getTopActivity() instanceof AppCompatActivity) {
            setLastPath("");
        } else {
            setLastPath("/cordova");
        }
    }

    private void handlePageId() {
        // A route missing from the table, or a null route, leaves the page id null.
        setPageId(mRouteMaps.get(this.mPath));
    }

    private void setPageId(String pageId) {
        this.mPageId = pageId;
    }

    public String getPageId() {
        return mPageId;
    }

    private void setLastPath(String mLastPath) {
        this.mLastPath = mLastPath;
    }

    public String getPath() {
        return mPath;
    }

    public String getLastPath() {
        return mLastPath;
    }

    /**
     * Returns the same map object that was passed to setParams.
     */
    public Map getPageParams() {
        return mParams;
    }
}
