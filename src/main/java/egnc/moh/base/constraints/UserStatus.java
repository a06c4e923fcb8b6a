/*
 * String values for an account's status, grouped by StringDef so lint rejects other strings
 * wherever this annotation marks a value.
 */
package egnc.moh.base.constraints;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        UserStatus.ACTIVE,
        UserStatus.NOT_FOUND,
        UserStatus.NEED_CERTIFICATE
})
@Retention(RetentionPolicy.SOURCE)
public @interface UserStatus {
    String NOT_FOUND = "not_found";
    String ACTIVE = "active";
    String NEED_CERTIFICATE = "need_certificate";
}
