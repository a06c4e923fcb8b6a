/*
 * Overlays a tappable language toggle, an icon plus a bold label, onto an activity's decor view at
 * the top right just below the status bar, and can remove it again by id. The label names the
 * language a tap switches to. A tap updates the label, toggles between English and Malay through
 * MultiLanguageUtils with the view's id passed along, and logs a click event when the activity
 * supports it.
 */
package egnc.moh.obdetia.nativeLib.utils;

import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;

import egnc.moh.base.pages.LogActionActivity;
import egnc.moh.base.utils.CommonUtils;
import egnc.moh.base.utils.MultiLanguageUtils;
import egnc.moh.obdetia.nativeLib.R;

public class LanguageSwitcher {

    /**
     * True on MIUI devices running Android 10 (API 29) or later.
     */
    private static boolean isDisable() {
        return CommonUtils.isMiui() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Generates a fresh view id, so callers that later need removeEnter should use the
     * two-argument form to know the id.
     */
    public static void addEnter(AppCompatActivity activity) {
        addEnter(activity, View.generateViewId());
    }

    /**
     * Looks the toggle up by id in the decor view, which must be a FrameLayout or the cast throws;
     * if no view is found nothing happens. With must set, the view is removed at once; otherwise
     * removal is posted 200 ms later on the view itself, and any exception from it is ignored.
     */
    public static void removeEnter(AppCompatActivity activity, int enterId, boolean must) {
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        View oldView = decor.findViewById(enterId);

        if (oldView != null) {
            if (must) {
                decor.removeView(oldView);
            } else {
                oldView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decor.removeView(oldView);
                        } catch (Exception ignore) {
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Each call adds a new container, so two calls with the same id leave two views, and
     * findViewById returns only one of them.
     */
    public static void addEnter(AppCompatActivity activity, int enterId) {
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is the status bar height in px plus 31 dp, so the toggle sits under the
        // bar; e.g. a 48 px bar at density 2 gives 48 + 62 = 110 px.
        containerLp.topMargin = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(31);
        containerLp.rightMargin = SizeUtils.dp2px(19);
        containerLp.gravity = Gravity.TOP | Gravity.RIGHT;

        LinearLayout container = new LinearLayout(activity);
        container.setId(enterId);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.HORIZONTAL);
        decor.addView(container, containerLp);

        ImageView image = new ImageView(activity);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(SizeUtils.dp2px(14), SizeUtils.dp2px(14));
        image.setLayoutParams(imageLp);
        // Set after setLayoutParams, but on the same object that addView receives, so the 5 dp gap
        // still applies.
        imageLp.rightMargin = SizeUtils.dp2px(5);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageResource(R.mipmap.switch_language);
        container.addView(image, imageLp);

        TextView text = new TextView(activity);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(textLp);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(activity.getResources().getColor(R.color.cFF9D9EA0));

        Typeface typeface = text.getTypeface();
        // Weight 700 through Typeface.create needs API 28; older versions fall back to the default
        // bold face.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text.setTypeface(Typeface.create(typeface, 700, false));
        } else {
            text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        // The initial label is the target language: BM when English is active, otherwise the
        // uppercased English language code.
        if (MultiLanguageUtils.getCurrentLanguage(activity) == MultiLanguageUtils.TypeLanguage.ENGLISH) {
            text.setText("BM");
        } else {
            text.setText(MultiLanguageUtils.TypeLanguage.ENGLISH.getLanguage().toUpperCase());
        }

        container.addView(text, textLp);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Read before switching. When English is active, the label becomes the English
                    // code, naming the language the next tap returns to. When Malay is active, it
                    // becomes BM.
                    MultiLanguageUtils.TypeLanguage language = MultiLanguageUtils.getCurrentLanguage(activity);
                    if (language == MultiLanguageUtils.TypeLanguage.MALAYU) {
                        text.setText("BM");
                    } else {
                        text.setText(language.getLanguage().toUpperCase());
                    }

                    // Always flips between the two; any current language other than English
                    // switches to English.
                    MultiLanguageUtils.switchLanguage(language == MultiLanguageUtils.TypeLanguage.ENGLISH ? MultiLanguageUtils.TypeLanguage.MALAYU : MultiLanguageUtils.TypeLanguage.ENGLISH, enterId);

                    if (activity instanceof LogActionActivity) {
                        ((LogActionActivity) activity).uploadClickEvent("selectLang", null);
                    }
                } catch (Exception e) {
                    // Failures are only printed, so a tap that throws may leave the label changed
                    // but the language unswitched.
                    e.printStackTrace();
                }
            }
        });
    }

}
