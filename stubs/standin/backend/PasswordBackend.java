// Stand-in for the backend's password, OTP and biometric-setting services (part of BackendStandIn).
// Real state: the members (contact e-mail, certification, missing fields, the password last set),
// the e-mail OTPs and SMS codes it issued, which password checks passed, the skip-password and the
// biometric-login settings. Every answer is computed from what was sent and from that state.
// Passwords reach it RSA-encrypted with the app's public key; it cannot decrypt them, so it treats
// them as opaque strings: it stores them, and takes a password as given when it is one RSA block of
// the app's key (64 bytes, Base64). So it can't tell a right password from a wrong one, only a
// missing or malformed one.
package standin.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PasswordBackend {

    /** One member of an account. */
    public static class Member {
        public final String memberId;
        public String userId;
        public String regionCode;
        public String mobile;
        public String email;
        public boolean emailVerified = true;
        public String idType = "icNumber";
        public boolean owner = true;
        public boolean certified = true;
        public final List<String> missingFields = new ArrayList<>();
        /** The encrypted password last set (null: none yet). */
        public volatile String password;
        /** "biometric" or "pwd" once the member chose to skip the password, else null. */
        public volatile String skipPwd;
        /** The encrypted device id of biometric login, once turned on. */
        public volatile String biometricSetting;
        /** bizCodes whose password check passed. */
        public final Set<String> checkedFor = ConcurrentHashMap.newKeySet();

        Member(String memberId) {
            this.memberId = memberId;
        }
    }

    /** One OTP sent by e-mail. */
    public static class EmailRecord {
        public final String id;
        public final String memberId;
        public final String email;
        public final String code;
        public volatile boolean verified;
        public volatile boolean used;

        EmailRecord(String id, String memberId, String email, String code) {
            this.id = id;
            this.memberId = memberId;
            this.email = email;
            this.code = code;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, Member> members = new ConcurrentHashMap<>();
    public final Map<String, EmailRecord> emailRecords = new ConcurrentHashMap<>();
    /** The SMS code last sent, by region code + mobile. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final List<EmailRecord> sent = Collections.synchronizedList(new ArrayList<>());

    public PasswordBackend(BackendStandIn backend) {
        backend.on("GET", "/api/wlapp-user/auth/member_info", r -> members.containsKey(String.valueOf(r.query.get("memberId")))
                ? memberInfo(member(r.query.get("memberId"))) : backend.identity.memberInfo(backend, r));
        backend.on("POST", "/api/wlapp-user/member/email/send_code", r -> {
            Map<String, Object> body = r.json();
            Member m = member(str(body.get("memberId")));
            String email = str(body.get("email"));
            if (m.email == null || !m.email.equalsIgnoreCase(email) || !m.emailVerified) {
                throw new BackendStandIn.ApiError(1001, "This e-mail is not verified for the member");
            }
            EmailRecord record = new EmailRecord(UUID.randomUUID().toString(), m.memberId, email,
                    String.format("%06d", RANDOM.nextInt(1000000)));
            emailRecords.put(record.id, record);
            sent.add(record);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("emailRecordId", record.id);
            return data;
        });
        backend.on("POST", "/api/wlapp-user/member/email/check_code", r -> {
            Map<String, Object> body = r.json();
            EmailRecord record = emailRecords.get(str(body.get("emailRecordId")));
            if (record == null || record.used) {
                throw new BackendStandIn.ApiError(1002, "The OTP has expired, please send a new one");
            }
            boolean right = record.code.equals(str(body.get("code")));
            record.verified |= right;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("result", right ? 1 : 0);
            return data;
        });
        backend.on("POST", "/api/wlapp-user/auth/set_pwd", r -> {
            Map<String, Object> body = r.json();
            Member m = member(str(body.get("memberId")));
            String type = str(body.get("type"));
            String newPwd = str(body.get("newPwd"));
            if (!isCiphertext(newPwd)) {
                throw new BackendStandIn.ApiError(1003, "The new password is missing");
            }
            if ("reset_certified_pwd_by_email".equals(type)) {
                EmailRecord record = emailRecords.get(str(body.get("emailRecordId")));
                if (record == null || !record.verified || record.used || !record.memberId.equals(m.memberId)) {
                    throw new BackendStandIn.ApiError(1002, "The OTP has expired, please send a new one");
                }
                record.used = true;
            } else if ("reset_certified_pwd_by_auth".equals(type) || "set_certified_pwd".equals(type)) {
                if (str(body.get("authenticateType")).isEmpty()) {
                    throw new BackendStandIn.ApiError(1004, "Please verify your identity first");
                }
            } else if (m.password == null || !isCiphertext(str(body.get("oldPwd")))) {
                throw new BackendStandIn.ApiError(1005, "The old password is incorrect");
            }
            m.password = newPwd;
            m.checkedFor.clear();
            return true;
        });
        backend.on("POST", "/api/wlapp-user/auth/need_pwd_check", r -> {
            Map<String, Object> body = r.json();
            return policy(member(str(body.get("memberId"))), str(body.get("bizCode")));
        });
        backend.on("POST", "/api/wlapp-user/auth/check_pwd", r -> {
            Map<String, Object> body = r.json();
            Member m = member(str(body.get("memberId")));
            String password = str(body.get("password"));
            boolean byDevice = body.get("checkType") != null;
            if (byDevice ? m.biometricSetting == null && !"biometric".equals(m.skipPwd)
                    : m.password == null || !isCiphertext(password)) {
                throw new BackendStandIn.ApiError(1006, "Incorrect password, please try again");
            }
            m.checkedFor.add(str(body.get("bizCode")));
            if (Boolean.TRUE.equals(body.get("ignorePwd"))) {
                m.skipPwd = "pwd";
            }
            return true;
        });
        backend.on("POST", "/api/wlapp-user/user/enable-skip-pwd", r -> {
            Map<String, Object> body = r.json();
            Member m = member(str(body.get("memberId")));
            if (!isCiphertext(str(body.get("code")))) {
                throw new BackendStandIn.ApiError(1007, "Skip failed");
            }
            m.skipPwd = str(body.get("type"));
            return true;
        });
        backend.on("POST", "/api/wlapp-user/user/cancel-skip-pwd", r -> {
            Member m = member(str(r.json().get("memberId")));
            boolean was = m.skipPwd != null;
            m.skipPwd = null;
            return was;
        });
        BackendStandIn.Handler loginSetting = backend.handler("POST", "/api/wlapp-user/auth/biometric_setting");
        backend.on("POST", "/api/wlapp-user/auth/biometric_setting", r -> {
            Map<String, Object> body = r.json();
            Map<String, Object> user = backend.account.user(r.header("wlapp-token"));
            Member m = user == null ? null : members.get(String.valueOf(user.get("memberId")));
            if (m == null && loginSetting != null) {
                return loginSetting.handle(r); // a user of the login part
            }
            if (m == null) {
                throw new BackendStandIn.ApiError(401, "Please log in again");
            }
            boolean on = "biometric".equals(body.get("loginMethod")) && isCiphertext(str(body.get("settingParam")));
            m.biometricSetting = on ? str(body.get("settingParam")) : null;
            return on;
        });
        BackendStandIn.Handler loginSend = backend.handler("POST", "/api/wlapp-user/auth/send_vcode");
        backend.on("POST", "/api/wlapp-user/auth/send_vcode", r -> {
            Map<String, Object> body = r.json();
            String captcha = r.header("X-Captcha-Validate");
            if ((captcha == null || captcha.isEmpty()) && loginSend != null) {
                return loginSend.handle(r); // the login page's code
            }
            if (captcha == null || captcha.isEmpty()) {
                throw new BackendStandIn.ApiError(1008, "Please complete the security check");
            }
            String key = str(body.get("regionCode")) + str(body.get("mobile"));
            if (loginSend != null) { // one code a number: the login part issues it
                loginSend.handle(r);
                smsCodes.put(key, backend.login.lastCode(str(body.get("regionCode")), str(body.get("mobile"))));
            } else {
                smsCodes.put(key, String.format("%06d", RANDOM.nextInt(1000000)));
            }
            return key;
        });
        backend.on("POST", "/api/wlapp-user/auth/login_for_reset_pwd", r -> {
            Map<String, Object> body = r.json();
            String region = str(body.get("regionCode"));
            String mobile = str(body.get("mobile"));
            String code = smsCodes.get(region + mobile);
            if (code == null || !code.equals(str(body.get("loginParam")))) {
                throw new BackendStandIn.ApiError(1009, "The verification code is incorrect");
            }
            smsCodes.remove(region + mobile);
            Member m = null;
            for (Member each : members.values()) {
                if (each.owner && mobile.equals(each.mobile) && region.equals(each.regionCode)) {
                    m = each;
                }
            }
            if (m == null) {
                throw new BackendStandIn.ApiError(1010, "No account uses this number");
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userId", m.userId);
            user.put("memberId", m.memberId);
            user.put("mobile", m.mobile);
            user.put("regionCode", m.regionCode);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("loginStatus", "SUCCESS");
            data.put("wlappToken", backend.account.issue(user));
            data.put("userInfo", user);
            return data;
        });
    }

    /** Adds (or returns) the member with this id. */
    public Member addMember(String memberId) {
        return members.computeIfAbsent(memberId, Member::new);
    }

    /** The OTP last e-mailed to this address. */
    public String lastOtp(String email) {
        synchronized (sent) {
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (sent.get(i).email.equalsIgnoreCase(email)) {
                    return sent.get(i).code;
                }
            }
        }
        return null;
    }

    private Member member(String memberId) {
        Member m = memberId == null ? null : members.get(memberId);
        if (m == null) {
            throw new BackendStandIn.ApiError(1000, "No such member");
        }
        return m;
    }

    private static Map<String, Object> memberInfo(Member m) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("memberId", m.memberId);
        data.put("idType", m.idType);
        data.put("email", m.email);
        data.put("emailVerifyStatus", m.emailVerified ? 1 : 0);
        data.put("owner", m.owner ? 1 : 0);
        return data;
    }

    /** What the member still has to do before bizCode may go on: password, certification, fields. */
    private static Map<String, Object> policy(Member m, String bizCode) {
        List<String> steps = new ArrayList<>();
        if (!m.checkedFor.contains(bizCode) && m.skipPwd == null) {
            steps.add("PWD");
        }
        if (!m.certified) {
            steps.add("CERTIFY");
        }
        if (!m.missingFields.isEmpty()) {
            steps.add("FIELDS");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("biometricCheckEnable", m.biometricSetting != null ? 1 : 0);
        data.put("certificateStatus", m.certified ? "CERTIFIED" : "UNCERTIFIED");
        data.put("isInfoComplete", m.missingFields.isEmpty() ? 1 : 0);
        data.put("needPwdCheck", String.valueOf(steps.contains("PWD")));
        data.put("nextStep", steps.isEmpty() ? "" : steps.get(0));
        data.put("processFinish", steps.isEmpty() ? 1 : 0);
        data.put("processList", steps);
        data.put("shortFields", new ArrayList<>(m.missingFields));
        data.put("targetMemberId", m.memberId);
        data.put("ignorePwdVerifyType", m.skipPwd == null ? "" : m.skipPwd);
        return data;
    }

    /** One RSA block under the app's 512-bit key, Base64-encoded. */
    private static boolean isCiphertext(String value) {
        try {
            return !value.isEmpty() && Base64.getDecoder().decode(value).length == 64;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String str(Object value) {
        return value == null ? "" : value instanceof Double && (Double) value == Math.rint((Double) value)
                ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
    }
}
