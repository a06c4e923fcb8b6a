// Stand-in for the NetEase YiDun captcha SDK (io.github.yidun:captcha, not served here): a validation passes at once and answers a token.
package com.netease.nis.captcha;

import android.content.Context;

public class CaptchaConfiguration {
    public enum LangType {
        LANG_EN, LANG_MS
    }

    final String captchaId;
    final CaptchaListener listener;
    final long timeout;

    private CaptchaConfiguration(Builder builder) {
        this.captchaId = builder.captchaId;
        this.listener = builder.listener;
        this.timeout = builder.timeout;
    }

    public static class Builder {
        private String captchaId;
        private CaptchaListener listener;
        private long timeout;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * languageType, backgroundDimAmount, size, debug and touchOutsideDisappear drop their
         * arguments here, and build drops its context. The SDK applies each of them to the captcha
         * it shows.
         */
        public Builder languageType(LangType type) {
            return this;
        }

        public Builder backgroundDimAmount(float amount) {
            return this;
        }

        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder size(String size) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder touchOutsideDisappear(boolean disappear) {
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this);
        }
    }
}
