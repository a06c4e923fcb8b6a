// Stand-in for the NetEase YiDun captcha SDK (io.github.yidun:captcha, not served here): a validation passes at once and answers a token.
package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Captcha {
    public enum CloseType {
        USER_CLOSE, VERIFY_SUCCESS_CLOSE, TIP_CLOSE, UNDEFINE_CLOSE
    }

    private static final Captcha INSTANCE = new Captcha();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CaptchaConfiguration configuration;

    public static Captcha getInstance() {
        return INSTANCE;
    }

    public void init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Shows nothing: reports the captcha shown, then a passed check with a fresh token, then the close. */
    public void validate() {
        final CaptchaConfiguration config = configuration;
        if (config == null || config.listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                config.listener.onCaptchaShow();
                config.listener.onValidate("true", config.captchaId + ":" + UUID.randomUUID(), "");
                config.listener.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        configuration = null;
    }
}
