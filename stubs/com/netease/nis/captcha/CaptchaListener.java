// Stand-in for the NetEase YiDun captcha SDK (io.github.yidun:captcha, not served here): a validation passes at once and answers a token.
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onValidate(String result, String validate, String msg);

    void onError(int code, String msg);

    void onClose(Captcha.CloseType closeType);

    void onCaptchaShow();
}
