/*
 * String values for the login method, grouped by StringDef so lint flags any other literal where
 * this annotation marks a parameter, field or return value.
 */
package egnc.moh.base.constraints;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        LoginMethod.PASSWORD,
        LoginMethod.VCODE,
        LoginMethod.BIOMETRIC,
        LoginMethod.WHATS_APP
})
@Retention(RetentionPolicy.SOURCE)
public @interface LoginMethod {
    String PASSWORD = "pwd";
    String VCODE = "vcode";
    String BIOMETRIC = "biometric";
    String WHATS_APP = "whatsapp";
}
