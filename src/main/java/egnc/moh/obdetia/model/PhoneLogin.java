/*
 * Builds and sends a phone-number login request. The constructor stores the inputs and creates a
 * LoginService. login() then fills a parameter map, encrypts the secret parameter with an embedded
 * RSA public key and posts the map to the login endpoint. getParams exposes that same map, so it
 * is empty until login() has run at least once.
 */
package egnc.moh.obdetia.model;

import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import com.blankj.utilcode.util.EncryptUtils;
import com.welvolor.log.EvydLog;

import egnc.moh.base.account.ILogin;
import egnc.moh.base.model.BaseBean;
import egnc.moh.base.net.ApiClient;
import egnc.moh.base.utils.eventlog.interfaces.DomId;
import egnc.moh.obdetia.login.remote.LoginService;

import java.util.HashMap;
import java.util.Map;

public class PhoneLogin implements ILogin, DomId {
    /**
     * Reused across calls. A second login() overwrites the same keys rather than starting a fresh
     * map.
     */
    private Map<String, Object> loginParams = new HashMap<>();

    private String phoneName;
    private String param;
    private String regionCode;
    private String loginMethod;
    private int sceneCode;
    private LoginService service;

    public PhoneLogin(String loginMethod, String regionCode, String phoneName, String param, int sceneCode) {
        this.phoneName = phoneName;
        this.param = param;
        this.regionCode = regionCode;
        this.loginMethod = loginMethod;
        this.sceneCode = sceneCode;
        this.service = ApiClient.create(LoginService.class);
    }

    @Override
    public LiveData<BaseBean<egnc.moh.base.account.model.Model.UserData>> login() {
        String loginMethod = this.loginMethod;
        // The comparison is case-sensitive, and a null method simply does not match. For example,
        // "whatsapp" is sent as "vcode", while "password" is sent as is.
        if (TextUtils.equals("whatsapp", loginMethod)) {
            EvydLog.d("PhoneLogin", "input loginMethod为WhatApp，转换为vccode", null);
            loginMethod = "vcode";
        } else {
            EvydLog.d("PhoneLogin", "input loginMethod为" + this.loginMethod + "，维持原值", null);
        }
        loginParams.put("loginMethod", loginMethod);
        loginParams.put("mobile", phoneName);
        loginParams.put("regionCode", regionCode);
        loginParams.put("sceneCode", sceneCode);
        try {
            // The secret is UTF-8 encoded and encrypted with RSA/ECB/PKCS1Padding and a key size
            // of 1024, then Base64-encoded with NO_WRAP so no line breaks enter the JSON.
            String s = Base64.encodeToString(EncryptUtils.encryptRSA(param.getBytes("utf-8"), Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHyzVUN1Jh3x+7mgCdQDdniWcg0NE2YBS4NTU5Fve5XFAQTA4SvaXF7Wd4fpUp5vHNv9xISOQa1/VSN5+XIk58CAwEAAQ==", Base64.NO_WRAP), 1024, "RSA/ECB/PKCS1Padding"), Base64.NO_WRAP);
            loginParams.put("loginParam", s);
        } catch (Exception e) {
            // On failure, loginParam stays unset, or keeps the value from an earlier call, and the
            // request is still sent.
            e.printStackTrace();
        }
        return service.login(loginParams);
    }

    @Override
    public String loginType() {
        // Returns the method as given, so "whatsapp" is not converted here.
        return loginMethod;
    }

    @Override
    public Map<String, Object> getParams() {
        return loginParams;
    }

    @Override
    public String getDomId() {
        return "";
    }
}
