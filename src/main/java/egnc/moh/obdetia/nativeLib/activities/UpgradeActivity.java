/*
 * Full-screen forced-upgrade prompt. Its title, body and button text come from the "title",
 * "content" and "confirm" intent extras. Tapping the button only sends
 * showForcedUpdatePageCallback to Flutter and leaves this activity open. Back presses and touches
 * outside the window are both ignored, so the page can't be dismissed.
 */
package egnc.moh.obdetia.nativeLib.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welvolor.mobile.scheme.EVYDScheme;
import com.gyf.immersionbar.ImmersionBar;

import egnc.moh.base.view.EdgeToEdgeFitUtil;
import egnc.moh.obdetia.nativeLib.R;

import java.util.HashMap;

public class UpgradeActivity extends AppCompatActivity {

    private final String tag = "UpgradeActivity";

    protected void initImmersionBar() {
        ImmersionBar mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.navigationBarColor(android.R.color.transparent)
                .statusBarColor(android.R.color.transparent)
                .fitsSystemWindows(true)
                .init();
        EdgeToEdgeFitUtil.INSTANCE.fitNative(getWindow());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        initImmersionBar();
        // A touch outside the window does not close the activity.
        setFinishOnTouchOutside(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // The light-status-bar bit is OR-ed into the current flags, so flags already set are
            // kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // 必须按下升级 否则无法使用应用
        // 这里弹出弹窗 参数自定义
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_update = findViewById(R.id.tv_update);
        tv_title.setText(getIntent().getStringExtra("title"));
        tv_content.setText(getIntent().getStringExtra("content"));
        tv_update.setText(getIntent().getStringExtra("confirm"));
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Sent with an empty map and no result callback, so nothing here waits for
                    // Flutter's reply. An exception is printed and the page stays as it is.
                    EVYDScheme.getInstance().callFlutterEvent("showForcedUpdatePageCallback", new HashMap(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is disabled so the upgrade page cannot be dismissed
    }
}
