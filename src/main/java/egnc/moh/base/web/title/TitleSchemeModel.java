/*
 * Holds a page's title-bar options and converts them to and from JSON. parseFromJson fills the
 * fields from a JSON string using Gson. For empty or unparseable input it returns a model with the
 * defaults: back button hidden, back key not caught, immersion off, background FFFFFFFF. toJson
 * writes the four options back out as a JSON object string.
 */
package egnc.moh.base.web.title;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

public class TitleSchemeModel implements Serializable {
    private static final String TAG = "TitleSchemeModel";

    /**
     * 是否显示返回按钮 true-显示
     */
    public boolean showBack = false;
    /**
     * 返回键是否拦截事件至H5
     */
    public boolean catchBack = false;

    /**
     * 是否打开沉浸 true-打开沉浸
     */
    public boolean openImmersive = false;

    public static final String BACKGROUND = "FFFFFFFF";
    /**
     * 背景 8位色号（ARGB格式，全局默认 FFFFFFFF ）
     */
    public String background = BACKGROUND;


    /**
     * Never throws: any Gson failure gives a new default model, the same as empty input does.
     */
    public static TitleSchemeModel parseFromJson(String actionData) {
        if (TextUtils.isEmpty(actionData)) {
            return new TitleSchemeModel();
        }

        try {
            Gson gson = new Gson();
            return gson.fromJson(actionData, TitleSchemeModel.class);
        } catch (Throwable e) {
            return new TitleSchemeModel();
        }
    }

    /**
     * A null model gives an empty string, not JSON. A null background is left out of the output,
     * because JSONObject.put with a null value removes the key.
     */
    public static String toJson(TitleSchemeModel titleSchemeModel) {

        if (titleSchemeModel == null) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("showBack", titleSchemeModel.showBack);
            jsonObject.put("catchBack", titleSchemeModel.catchBack);
            jsonObject.put("openImmersive", titleSchemeModel.openImmersive);
            jsonObject.put("background", titleSchemeModel.background);
        } catch (Throwable ignore) {
        }
        return jsonObject.toString();
    }

}
