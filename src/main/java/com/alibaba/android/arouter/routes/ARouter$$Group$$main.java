/*
 * Fills the router's path-to-route table for the "main" group, binding each "/main/..." path to
 * the activity class that navigation to it should start. The router calls loadInto with its atlas
 * map. Each put stores a RouteMeta built from the route type, the destination class, a path, the
 * group name and fixed extra settings. Later navigation by path resolves through this map to the
 * screen to open. The method keeps no state of its own and writes only into the map it is given,
 * so calling it again just puts the same entries over themselves.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;

import egnc.moh.obdetia.activity.MyCordovaActivity;
import egnc.moh.obdetia.login.activities.AccountConfirmActivity;
import egnc.moh.obdetia.login.activities.BiometricRecognizeAuthenticationActivity;
import egnc.moh.obdetia.login.activities.ChooseLoginWayActivity;
import egnc.moh.obdetia.login.activities.InformationActivity;
import egnc.moh.obdetia.login.activities.InspectBiometricAuthActivity;
import egnc.moh.obdetia.login.activities.LoginActivity;
import egnc.moh.obdetia.login.activities.MemberAddActivity;
import egnc.moh.obdetia.login.activities.NewbornParentVerifyActivity;
import egnc.moh.obdetia.login.activities.NumberVerifyFirstActivity;
import egnc.moh.obdetia.login.activities.ParentPasswordEnterActivity;
import egnc.moh.obdetia.login.activities.PasswordEnterActivity;
import egnc.moh.obdetia.login.activities.RegisterActivity;
import egnc.moh.obdetia.login.activities.RegularLoginActivity;
import egnc.moh.obdetia.login.activities.RegularLoginHomeActivity;
import egnc.moh.obdetia.login.activities.SystemAuthActivity;
import egnc.moh.obdetia.nativeLib.activities.AuthNamFailActivity;
import egnc.moh.obdetia.nativeLib.activities.AuthPassportActivity;
import egnc.moh.obdetia.nativeLib.activities.AuthenticationEntryActivity;
import egnc.moh.obdetia.nativeLib.activities.CameraActivity;
import egnc.moh.obdetia.nativeLib.activities.CheckMemberActivity;
import egnc.moh.obdetia.nativeLib.activities.CompleteInfoActivity;
import egnc.moh.obdetia.nativeLib.activities.CountryCodeActivity;
import egnc.moh.obdetia.nativeLib.activities.EmailRetrievalActivity;
import egnc.moh.obdetia.nativeLib.activities.EmailSendActivity;
import egnc.moh.obdetia.nativeLib.activities.OCRRecognitionActivity;
import egnc.moh.obdetia.nativeLib.activities.PrimaryAcountAuthActivity;
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity;
import egnc.moh.obdetia.nativeLib.activities.PwdPolicyActivity;
import egnc.moh.obdetia.nativeLib.activities.ResetPasswordActivity;
import egnc.moh.obdetia.nativeLib.activities.ResetPwdSuccessActivity;
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity;
import egnc.moh.obdetia.nativeLib.activities.RetrievePwdActivity;
import egnc.moh.obdetia.nativeLib.activities.SelectVersionActivity;
import egnc.moh.obdetia.nativeLib.activities.VerificationCodeActivity;

import java.util.Map;

/**
 * Implements the router's route-group template; every entry below passes the group string "main",
 * which matches the suffix of this class name.
 */
public class ARouter$$Group$$main implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Arguments to build are, in order: route type, destination class, path, group, parameter-type
    // map, priority and an extra value. The parameter-type map is null, so no typed parameters are
    // declared. Priority is -1 and the extra value is Integer.MIN_VALUE. Every entry in this
    // method uses those same last three values.
    atlas.put("/main/account_confirm", RouteMeta.build(RouteType.ACTIVITY, AccountConfirmActivity.class, "/main/account_confirm", "main", null, -1, -2147483648));
    atlas.put("/main/add_member", RouteMeta.build(RouteType.ACTIVITY, MemberAddActivity.class, "/main/add_member", "main", null, -1, -2147483648));
    atlas.put("/main/auth_nam_fail", RouteMeta.build(RouteType.ACTIVITY, AuthNamFailActivity.class, "/main/auth_nam_fail", "main", null, -1, -2147483648));
    atlas.put("/main/authentication_primary_account", RouteMeta.build(RouteType.ACTIVITY, PrimaryAcountAuthActivity.class, "/main/authentication_primary_account", "main", null, -1, -2147483648));
    // Every route in this group has RouteType.ACTIVITY, so the router treats each destination as a
    // screen to launch rather than a service or fragment.
    atlas.put("/main/biometric_recognize", RouteMeta.build(RouteType.ACTIVITY, BiometricRecognizeAuthenticationActivity.class, "/main/biometric_recognize", "main", null, -1, -2147483648));
    atlas.put("/main/obdetiaAuthenticationEntry", RouteMeta.build(RouteType.ACTIVITY, AuthenticationEntryActivity.class, "/main/bruhealthauthenticationentry", "main", null, -1, -2147483648));
    atlas.put("/main/camera", RouteMeta.build(RouteType.ACTIVITY, CameraActivity.class, "/main/camera", "main", null, -1, -2147483648));
    // A path may have more than one segment after "/main"; the group passed is still "main", and
    // the whole string is the key used for lookup.
    atlas.put("/main/cordova/home", RouteMeta.build(RouteType.ACTIVITY, MyCordovaActivity.class, "/main/cordova/home", "main", null, -1, -2147483648));
    atlas.put("/main/country_code", RouteMeta.build(RouteType.ACTIVITY, CountryCodeActivity.class, "/main/country_code", "main", null, -1, -2147483648));
    atlas.put("/main/email_retrieval", RouteMeta.build(RouteType.ACTIVITY, EmailRetrievalActivity.class, "/main/email_retrieval", "main", null, -1, -2147483648));
    atlas.put("/main/information", RouteMeta.build(RouteType.ACTIVITY, InformationActivity.class, "/main/information", "main", null, -1, -2147483648));
    atlas.put("/main/login", RouteMeta.build(RouteType.ACTIVITY, LoginActivity.class, "/main/login", "main", null, -1, -2147483648));
    atlas.put("/main/login_ways", RouteMeta.build(RouteType.ACTIVITY, ChooseLoginWayActivity.class, "/main/login_ways", "main", null, -1, -2147483648));
    // This key has three segments after the group prefix. Map lookup matches the full key exactly,
    // so navigation has to use this whole path, not a shorter one.
    atlas.put("/main/newborn/parent/verify", RouteMeta.build(RouteType.ACTIVITY, NewbornParentVerifyActivity.class, "/main/newborn/parent/verify", "main", null, -1, -2147483648));
    atlas.put("/main/number_verify", RouteMeta.build(RouteType.ACTIVITY, NumberVerifyFirstActivity.class, "/main/number_verify", "main", null, -1, -2147483648));
    atlas.put("/main/ocr_recognition", RouteMeta.build(RouteType.ACTIVITY, OCRRecognitionActivity.class, "/main/ocr_recognition", "main", null, -1, -2147483648));
    atlas.put("/main/page_auth_passport", RouteMeta.build(RouteType.ACTIVITY, AuthPassportActivity.class, "/main/page_auth_passport", "main", null, -1, -2147483648));
    atlas.put("/main/page_check_member", RouteMeta.build(RouteType.ACTIVITY, CheckMemberActivity.class, "/main/page_check_member", "main", null, -1, -2147483648));
    atlas.put("/main/page_complete_info", RouteMeta.build(RouteType.ACTIVITY, CompleteInfoActivity.class, "/main/page_complete_info", "main", null, -1, -2147483648));
    atlas.put("/main/page_inspect_biometric", RouteMeta.build(RouteType.ACTIVITY, InspectBiometricAuthActivity.class, "/main/page_inspect_biometric", "main", null, -1, -2147483648));
    atlas.put("/main/page_select_version", RouteMeta.build(RouteType.ACTIVITY, SelectVersionActivity.class, "/main/page_select_version", "main", null, -1, -2147483648));
    atlas.put("/main/page_system_auth", RouteMeta.build(RouteType.ACTIVITY, SystemAuthActivity.class, "/main/page_system_auth", "main", null, -1, -2147483648));
    atlas.put("/main/parent_password_enter", RouteMeta.build(RouteType.ACTIVITY, ParentPasswordEnterActivity.class, "/main/parent_password_enter", "main", null, -1, -2147483648));
    atlas.put("/main/password_enter", RouteMeta.build(RouteType.ACTIVITY, PasswordEnterActivity.class, "/main/password_enter", "main", null, -1, -2147483648));
    atlas.put("/main/privacy_user", RouteMeta.build(RouteType.ACTIVITY, PrivacyUserActivity.class, "/main/privacy_user", "main", null, -1, -2147483648));
    atlas.put("/main/pwd_policy", RouteMeta.build(RouteType.ACTIVITY, PwdPolicyActivity.class, "/main/pwd_policy", "main", null, -1, -2147483648));
    atlas.put("/main/register_entry", RouteMeta.build(RouteType.ACTIVITY, RegisterActivity.class, "/main/register_entry", "main", null, -1, -2147483648));
    // The key "/main/regular" is a prefix of "/main/regular_login_methods" on the next line.
    // Entries are matched by exact key, so they stay separate routes and open different
    // activities.
    atlas.put("/main/regular", RouteMeta.build(RouteType.ACTIVITY, RegularLoginHomeActivity.class, "/main/regular", "main", null, -1, -2147483648));
    atlas.put("/main/regular_login_methods", RouteMeta.build(RouteType.ACTIVITY, RegularLoginActivity.class, "/main/regular_login_methods", "main", null, -1, -2147483648));
    atlas.put("/main/reset_pwd", RouteMeta.build(RouteType.ACTIVITY, ResetPasswordActivity.class, "/main/reset_pwd", "main", null, -1, -2147483648));
    atlas.put("/main/reset_pwd_auth", RouteMeta.build(RouteType.ACTIVITY, ResetPwdAuthenticateActivity.class, "/main/reset_pwd_auth", "main", null, -1, -2147483648));
    atlas.put("/main/reset_success", RouteMeta.build(RouteType.ACTIVITY, ResetPwdSuccessActivity.class, "/main/reset_success", "main", null, -1, -2147483648));
    atlas.put("/main/retrieve_pwd", RouteMeta.build(RouteType.ACTIVITY, RetrievePwdActivity.class, "/main/retrieve_pwd", "main", null, -1, -2147483648));
    // The wording of the key does not follow the activity class name; which screen opens is set
    // only by the class argument, never by the path text.
    atlas.put("/main/send_otp", RouteMeta.build(RouteType.ACTIVITY, EmailSendActivity.class, "/main/send_otp", "main", null, -1, -2147483648));
    // The order of these puts has no effect on lookup. Because Map.put keeps one value per key, a
    // repeated key would replace the earlier entry rather than add a second.
    atlas.put("/main/verify_for_reset_pwd", RouteMeta.build(RouteType.ACTIVITY, VerificationCodeActivity.class, "/main/verify_for_reset_pwd", "main", null, -1, -2147483648));
  }
}
