// Stand-in for the backend's login part (user service /api/wlapp-user/auth/... and member/...): accounts
// by phone number, the codes it sends (kept here, where a test or driver reads them as a user reads an SMS),
// its logins (their tokens go to the account part, the backend's one token store), sign-up, members and the
// people it knows by identity number. Answers are computed from what was sent and from this state; nothing
// is a fixed reply.
// Secrets (code, password, device id) arrive RSA-encrypted (PKCS#1 v1.5) under the app's public key. The
// stand-in holds no private key and that padding is random, so it keeps and compares them as opaque
// strings only: a code login needs a code issued to that number, unused and not expired; a password login
// needs an account with a password; a biometric login needs biometric login turned on for the account.
package standin.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class LoginBackend {

    /** One person the server knows: an account owner (with a phone number) or a member of an account. */
    public static class Person {
        public final String memberId;
        public String userId;
        public String regionCode;
        public String mobile;
        public String name;
        public String gender;
        public String birthdate;
        public String idType;
        public String idNumber;
        public String nationality;
        /** 1 = identity certified. */
        public int certificateStatus;
        /** Status answered by get_user_status ("active", ...). */
        public String status = "active";
        public String statusMessage;
        /** The password as the app last sent it (opaque); null = none set. */
        public String password;
        public boolean biometric;
        /** userId of the account holding this person as a member (null for an owner). */
        public String ownerUserId;
        /** Set when the number was taken over by another account: get_mobile_state answers unbind. */
        public Map<String, Object> unbindRecord;
        public List<String> loginMethods = new ArrayList<>(Arrays.asList("vcode", "pwd"));
        /** The device of the last login: a certified account logging in elsewhere must confirm it. */
        public String lastDevice;

        Person(String memberId) {
            this.memberId = memberId;
        }

        public boolean isOwner() {
            return mobile != null;
        }
    }

    /** A code sent by SMS. */
    public static class Code {
        public final String value;
        public long sentAt;
        public boolean used;

        Code(String value, long sentAt) {
            this.value = value;
            this.sentAt = sentAt;
        }
    }

    public static final long CODE_LIFETIME_MS = 5 * 60 * 1000;

    private final Random random = new Random();
    private int nextId = 1000;
    public final List<Person> people = Collections.synchronizedList(new ArrayList<>());
    /** Codes by "regionCode mobile", latest last. */
    public final Map<String, List<Code>> codes = new ConcurrentHashMap<>();
    /** Tokens the server ended, with the reason it gives ({title, msgContent}). */
    public final Map<String, Map<String, Object>> endedTokens = new ConcurrentHashMap<>();
    /** Numbers that verified a code but have no account yet, by device id: the sign-up goes to them. */
    private final Map<String, String[]> pendingSignUps = new ConcurrentHashMap<>();
    /** The person whose identity a device last found registered (get_exist_identity), by device id. */
    private final Map<String, Person> checkedIdentities = new ConcurrentHashMap<>();
    /** Accounts whose login on a new device waits for the user's confirmation, by device id. */
    private final Map<String, Person> pendingConfirms = new ConcurrentHashMap<>();

    private final AccountBackend account;

    public LoginBackend(BackendStandIn server) {
        account = server.account;
        String base = "/api/wlapp-user/";
        server.on("POST", base + "auth/send_vcode", r -> {
            Map<String, Object> body = r.json();
            String region = str(body.get("regionCode"));
            String mobile = str(body.get("mobile"));
            if (mobile == null || mobile.isEmpty() || region == null) {
                throw new BackendStandIn.ApiError(400, "Please enter your mobile number.");
            }
            String value = String.format("%06d", random.nextInt(1000000));
            codes.computeIfAbsent(key(region, mobile), k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(new Code(value, System.currentTimeMillis()));
            return "true";
        });
        server.on("POST", base + "auth/get_user_status", r -> {
            Map<String, Object> body = r.json();
            Person p = body.get("memberId") != null ? byMemberId(str(body.get("memberId")))
                    : byMobile(str(body.get("regionCode")), str(body.get("mobile")));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (p == null) {
                answer.put("status", "not_found");
                answer.put("message", "This account does not exist.");
            } else if (p.password == null && "active".equals(p.status)) {
                answer.put("status", "no_password");
                answer.put("message", "No password has been set for this account. Please log in with a verification code.");
            } else {
                answer.put("status", p.status);
                answer.put("message", p.statusMessage);
            }
            return answer;
        });
        server.on("POST", base + "auth/login", r -> login(r));
        server.on("GET", base + "auth/get_token_state", r -> endedTokens.get(r.query.get("token")));
        server.on("POST", base + "auth/get_mobile_state", r -> {
            Map<String, Object> body = r.json();
            Person p = byMobile(str(body.get("regionCode")), str(body.get("mobile")));
            Map<String, Object> answer = new LinkedHashMap<>();
            String userId = str(body.get("userId"));
            boolean unbind = p == null || (userId != null && !userId.equals(p.userId)) || p.unbindRecord != null;
            answer.put("unbind", unbind);
            answer.put("unbindRecord", p == null ? null : p.unbindRecord);
            answer.put("loginMethodList", p == null ? new ArrayList<>() : p.loginMethods);
            return answer;
        });
        server.on("POST", base + "auth/get_token", r -> {
            String device = String.valueOf(r.header("device-id"));
            String scene = str(r.json().get("sceneCode"));
            Person p = "7".equals(scene) ? pendingConfirms.remove(device)
                    : "6".equals(scene) ? moveNumber(checkedIdentities.get(device), device) : caller(r);
            if (p == null) {
                throw new BackendStandIn.ApiError(401, "Please log in again.");
            }
            p.lastDevice = device;
            return userData(p, issueToken(p));
        });
        server.on("POST", base + "auth/biometric_setting", r -> {
            Person p = caller(r);
            if (p == null) {
                throw new BackendStandIn.ApiError(401, "Please log in again.");
            }
            p.biometric = "biometric".equals(str(r.json().get("loginMethod")));
            return p.biometric;
        });
        server.on("POST", base + "auth/sign_up", r -> {
            String[] number = pendingSignUps.remove(String.valueOf(r.header("device-id")));
            if (number == null) {
                throw new BackendStandIn.ApiError(400, "Please verify your mobile number first.");
            }
            Map<String, Object> body = r.json();
            Person p = newPerson(body);
            p.userId = "u-" + p.memberId;
            p.regionCode = number[0];
            p.mobile = number[1];
            p.password = null;
            return userData(p, issueToken(p));
        });
        server.on("POST", base + "member/save", r -> {
            Person owner = caller(r);
            if (owner == null) {
                throw new BackendStandIn.ApiError(401, "Please log in again.");
            }
            Map<String, Object> body = r.json();
            Person p = newPerson(body);
            p.ownerUserId = owner.userId;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("memberId", p.memberId);
            return answer;
        });
        server.on("POST", base + "auth/get_exist_identity", r -> {
            Map<String, Object> body = r.json();
            Person p = body.get("icNumber") != null ? byId("icNumber", str(body.get("icNumber")), null)
                    : body.get("birthCertificateId") != null ? byId("birthCertificateId", str(body.get("birthCertificateId")), null)
                    : byId("passport", str(body.get("passport")), str(body.get("nationality")));
            if (p == null) {
                return null;
            }
            checkedIdentities.put(String.valueOf(r.header("device-id")), p);
            Map<String, Object> answer = new LinkedHashMap<>();
            if (!"active".equals(p.status)) {
                answer.put("searchStatus", 1);
                answer.put("statusMsg", p.statusMessage);
            }
            answer.put("isMain", p.isOwner());
            answer.put("certificateStatus", p.certificateStatus);
            answer.put("regionCode", p.regionCode);
            answer.put("mobile", p.mobile);
            answer.put("memberId", p.memberId);
            return answer;
        });
        server.on("POST", base + "member/id_number_status", r -> {
            Person owner = caller(r);
            if (owner == null) {
                throw new BackendStandIn.ApiError(401, "Please log in again.");
            }
            Map<String, Object> body = r.json();
            String idType = str(body.get("idType"));
            Person p = byId(idType, str(body.get("idNumber")), str(body.get("nationality")));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (p == null) {
                // newborns are registered by the hospital: an unknown BruHIMS number is refused
                if ("bnNumber".equals(idType)) {
                    throw new BackendStandIn.ApiError(18101, "No record was found for this BruHIMS number.");
                }
                answer.put("status", 3);
                return answer;
            }
            answer.put("memberId", p.memberId);
            answer.put("idType", p.idType);
            answer.put("name", p.name);
            answer.put("certificateStatus", p.certificateStatus);
            if (owner.userId.equals(p.ownerUserId) || owner == p) {
                throw new BackendStandIn.ApiError(18102, "This person is already in your family members.");
            } else if (p.isOwner() || p.password != null) {
                answer.put("status", 2);
                answer.put("copyMemberId", "c-" + p.memberId);
            } else {
                answer.put("status", 4);
            }
            return answer;
        });
        server.on("POST", base + "member/newborn/parent/info", r -> {
            Map<String, Object> body = r.json();
            Person p = byId(str(body.get("idType")), str(body.get("idValue")), str(body.get("nationality")));
            if (p == null || (body.get("birthdate") != null && !str(body.get("birthdate")).equals(p.birthdate))) {
                throw new BackendStandIn.ApiError(18103, "The parent's identity does not match our records.");
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("memberId", p.memberId);
            answer.put("authStatus", p.certificateStatus == 1);
            answer.put("nickname", p.name);
            answer.put("profilePicLink", null);
            return answer;
        });
        server.on("POST", base + "member/pwd", r -> {
            if (caller(r) == null) {
                throw new BackendStandIn.ApiError(401, "Please log in again.");
            }
            Map<String, Object> body = r.json();
            Person p = byMemberId(str(body.get("memberId")));
            if (p == null) {
                throw new BackendStandIn.ApiError(18107, "This member does not exist.");
            }
            String pwd = str(body.get("oldPwd"));
            if (!"check_pwd".equals(str(body.get("type"))) || p.password == null || pwd == null || pwd.isEmpty()) {
                throw new BackendStandIn.ApiError(18108, "The password is incorrect.");
            }
            return true;
        });
    }

    private Object login(BackendStandIn.Request r) {
        Map<String, Object> body = r.json();
        String region = str(body.get("regionCode"));
        String mobile = str(body.get("mobile"));
        String method = str(body.get("loginMethod"));
        String param = str(body.get("loginParam"));
        if (param == null || param.isEmpty()) {
            return failed("Please enter your verification code or password.");
        }
        Person p = byMobile(region, mobile);
        if ("vcode".equals(method)) {
            Code code = outstandingCode(region, mobile);
            if (code == null) {
                return failed("The verification code is incorrect or has expired.");
            }
            code.used = true;
            if (p == null) {
                pendingSignUps.put(String.valueOf(r.header("device-id")), new String[] {region, mobile});
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("loginStatus", "GO_SIGN_UP");
                return answer;
            }
        } else if ("pwd".equals(method)) {
            if (p == null) {
                return failed("This account does not exist.");
            }
            if (p.password == null) {
                return failed("No password has been set for this account.");
            }
        } else if ("biometric".equals(method)) {
            if (p == null || !p.biometric) {
                return failed("Biometric login is not turned on for this account.");
            }
        } else {
            throw new BackendStandIn.ApiError(400, "Unknown login method: " + method);
        }
        String device = String.valueOf(r.header("device-id"));
        String scene = str(body.get("sceneCode"));
        if ("4".equals(scene)) {
            // the primary account of an identity moves to the number this device signed up with
            moveNumber(p, device);
        } else if (p.certificateStatus == 1 && p.lastDevice != null && !p.lastDevice.equals(device) && !"3".equals(scene)) {
            pendingConfirms.put(device, p);
            Map<String, Object> answer = userData(p, null);
            answer.put("loginStatus", "NOT_LASTDEVICE");
            return answer;
        }
        p.lastDevice = device;
        return userData(p, issueToken(p));
    }

    private Person moveNumber(Person p, String device) {
        String[] number = pendingSignUps.remove(device);
        if (p != null && number != null) {
            p.regionCode = number[0];
            p.mobile = number[1];
        }
        return p;
    }

    /** Adds an account owner with this number; password (opaque) null = none set. */
    public Person addAccount(String regionCode, String mobile, String name, String password) {
        Person p = new Person(newId());
        p.userId = "u-" + p.memberId;
        p.regionCode = regionCode;
        p.mobile = mobile;
        p.name = name;
        p.password = password;
        people.add(p);
        return p;
    }

    /** Adds a person known by identity (a member of no account, or of ownerUserId's). */
    public Person addPerson(String idType, String idNumber, String name, String birthdate, int certificateStatus) {
        Person p = new Person(newId());
        p.idType = idType;
        p.idNumber = idNumber;
        p.name = name;
        p.birthdate = birthdate;
        p.certificateStatus = certificateStatus;
        people.add(p);
        return p;
    }

    /** The latest code sent to this number (what the user reads in the SMS), or null. */
    public String lastCode(String regionCode, String mobile) {
        List<Code> list = codes.get(key(regionCode, mobile));
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1).value;
    }

    /** Ends a token with the reason get_token_state answers. */
    public void endToken(String token, String title, String msgContent) {
        account.revoke(token);
        Map<String, Object> reason = new LinkedHashMap<>();
        reason.put("title", title);
        reason.put("msgContent", msgContent);
        endedTokens.put(token, reason);
    }

    public Person byMobile(String regionCode, String mobile) {
        synchronized (people) {
            for (Person p : people) {
                if (p.mobile != null && p.mobile.equals(mobile) && digits(p.regionCode).equals(digits(regionCode))) {
                    return p;
                }
            }
        }
        return null;
    }

    public Person byMemberId(String memberId) {
        synchronized (people) {
            for (Person p : people) {
                if (p.memberId.equals(memberId)) {
                    return p;
                }
            }
        }
        return null;
    }

    private Person byId(String idType, String idNumber, String nationality) {
        if (idNumber == null) {
            return null;
        }
        synchronized (people) {
            for (Person p : people) {
                if (idNumber.replace("-", "").equals(p.idNumber == null ? null : p.idNumber.replace("-", ""))
                        && (idType == null || idType.equals(p.idType))
                        && (nationality == null || p.nationality == null || nationality.equalsIgnoreCase(p.nationality))) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The person whose token the request carries. */
    private Person caller(BackendStandIn.Request r) {
        String userId = account.tokens.get(String.valueOf(r.header("wlapp-token")));
        synchronized (people) {
            for (Person p : people) {
                if (p.userId != null && p.userId.equals(userId)) {
                    return p;
                }
            }
        }
        return null;
    }

    private Person newPerson(Map<String, Object> body) {
        Person p = new Person(newId());
        p.name = str(body.get("name"));
        p.gender = str(body.get("gender"));
        p.birthdate = str(body.get(body.containsKey("birthDate") ? "birthDate" : "birthdate"));
        p.nationality = str(body.get("nationality"));
        for (String type : new String[] {"icNumber", "birthCertificateId", "passport"}) {
            if (body.get(type) != null) {
                p.idType = type;
                p.idNumber = str(body.get(type));
            }
        }
        if (body.get("idType") != null) {
            p.idType = str(body.get("idType"));
            p.idNumber = str(body.get("idNumber"));
        }
        if (p.name == null || p.name.isEmpty() || p.idNumber == null || p.idNumber.isEmpty()) {
            throw new BackendStandIn.ApiError(400, "Please fill in the name and identity number.");
        }
        people.add(p);
        return p;
    }

    private Code outstandingCode(String region, String mobile) {
        List<Code> list = codes.get(key(region, mobile));
        if (list == null || list.isEmpty()) {
            return null;
        }
        Code last = list.get(list.size() - 1);
        return last.used || System.currentTimeMillis() - last.sentAt > CODE_LIFETIME_MS ? null : last;
    }

    /** Logs this account owner in, as a login does: a token the whole backend knows. */
    public String issueToken(Person p) {
        return account.issue(info(p));
    }

    private static Map<String, Object> userData(Person p, String token) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("loginStatus", "SUCCESS");
        if (token != null) {
            data.put("wlappToken", token);
        }
        data.put("userInfo", info(p));
        return data;
    }

    private static Map<String, Object> info(Person p) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userId", p.userId);
        info.put("memberId", p.memberId);
        info.put("certificateStatus", String.valueOf(p.certificateStatus));
        info.put("idNumber", p.idNumber);
        info.put("idType", p.idType);
        info.put("memberNickName", p.name);
        info.put("mobile", p.mobile);
        info.put("regionCode", p.regionCode);
        info.put("isOwner", 1);
        return info;
    }

    private static Map<String, Object> failed(String msg) {
        Map<String, Object> data = new HashMap<>();
        data.put("loginStatus", "FAILED");
        data.put("errorMsg", msg);
        return data;
    }

    private synchronized String newId() {
        return "m-" + (nextId++);
    }

    private static String key(String region, String mobile) {
        return digits(region) + " " + mobile;
    }

    private static String digits(String region) {
        return region == null ? "" : region.replace("+", "");
    }

    private static String str(Object o) {
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? null : o.toString();
    }
}
