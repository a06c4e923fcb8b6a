// Stand-in for the backend's identity-check and member-form part (the real servers can't be had here):
// the ways a member can prove who they are, member records, the passport check, the photo-ID (OCR)
// sessions with the photos uploaded to them, and the member forms' configs (check_member,
// member_complete_info_config, served through BackendStandIn.configs). State is real: members are
// records a test adds, updates change them, an OCR session answers from the photos it received.
package standin.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityBackend {

    /** One photo as the server read it from an upload. */
    public static class Upload {
        public final String ocrCertificateId;
        public final String certificateType;
        public final String imageType;
        public final String memberId;
        public final String fileName;
        public final int size;

        Upload(String ocrCertificateId, String certificateType, String imageType, String memberId, String fileName, int size) {
            this.ocrCertificateId = ocrCertificateId;
            this.certificateType = certificateType;
            this.imageType = imageType;
            this.memberId = memberId;
            this.fileName = fileName;
            this.size = size;
        }
    }

    /** Photo kinds a certificate type needs before a commit passes. */
    private static final Map<String, List<String>> NEEDED = new LinkedHashMap<>();

    static {
        NEEDED.put("icNumber", Arrays.asList("ic_front", "ic_back", "ic_handheld"));
        NEEDED.put("birthCertificateId", Arrays.asList("birth_certificate_front", "birth_certificate_handheld"));
        NEEDED.put("passport", Arrays.asList("passport_front", "passport_handheld"));
    }

    /** Fields a complete member record has; the short fields are those missing. */
    public final List<String> completeFields = Collections.synchronizedList(new ArrayList<>(
            Arrays.asList("gender", "birthdate", "email")));
    /** Members by memberId: memberId, idType, icNumber, birthCertificateId, passport, nationality, gender, birthdate... */
    public final Map<String, Map<String, Object>> members = new ConcurrentHashMap<>();
    /** The ways offered on the authentication page (certifyType, certifyTitle, certifyDesc, url, iss, ...). */
    public final List<Map<String, Object>> methods = Collections.synchronizedList(new ArrayList<>());
    /** OCR sessions: ocrCertificateId -> {memberId, certificateType, templateVersion}. */
    public final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Commits: each as sent plus the status answered. */
    public final List<Map<String, Object>> commits = Collections.synchronizedList(new ArrayList<>());
    /** Updates as sent (memberId, from, fields). */
    public final List<Map<String, Object>> updates = Collections.synchronizedList(new ArrayList<>());

    public IdentityBackend(BackendStandIn backend) {
        addMethod("identity", "Identity document", "Take photos of your ID", "", "");
        addMethod("nam", "eDarussalam", "Sign in with eDarussalam", "/nam/login", "/nam");
        backend.configs.put("check_member", checkMemberConfig());
        backend.configs.put("member_complete_info_config", completeInfoConfig());

        backend.on("POST", "/api/wlapp-user/certify/method_list", r -> methodsFor(r));
        backend.on("POST", "/api/wlapp-user/certify/certificate_list", r -> methodsFor(r));
        backend.on("GET", "/api/wlapp-user/auth/member_info", r -> memberInfo(backend, r));
        backend.on("GET", "/api/wlapp-user/member/highest_level_id", r -> {
            Map<String, Object> m = member(r.query.get("memberId"));
            Map<String, Object> level = new LinkedHashMap<>();
            String idType = (String) m.get("idType");
            level.put("supplementIc", m.get(idType) == null ? 1 : 2);
            level.put("gender", m.get("gender"));
            level.put("birthdate", m.get("birthdate"));
            level.put("idType", idType);
            level.put("idNumber", m.get(idType));
            level.put("nationalityVo", country(backend, (String) m.get("nationality")));
            return level;
        });
        backend.on("POST", "/api/wlapp-user/member/short_fields", r -> {
            Map<String, Object> m = member((String) r.json().get("memberId"));
            List<String> missing = new ArrayList<>();
            synchronized (completeFields) {
                for (String f : completeFields) {
                    if (m.get(f) == null || m.get(f).toString().isEmpty()) {
                        missing.add(f);
                    }
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("fieldList", missing);
            data.put("isInfoComplete", missing.isEmpty() ? 1 : 0);
            return data;
        });
        backend.on("POST", "/api/wlapp-user/member/update", r -> {
            Map<String, Object> sent = r.json();
            Map<String, Object> m = member((String) sent.get("memberId"));
            updates.add(sent);
            for (Map.Entry<String, Object> e : sent.entrySet()) {
                if (!e.getKey().equals("memberId") && !e.getKey().equals("from") && !e.getKey().equals("bizCode")) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return true;
        });
        backend.on("POST", "/api/wlapp-user/member/id-check-and-update", r -> {
            Map<String, Object> sent = r.json();
            Map<String, Object> m = member((String) sent.get("memberId"));
            Object idType = sent.get("idType");
            boolean same = idType != null && sent.get("idNumber") != null && sent.get("idNumber").equals(m.get(idType.toString()));
            if (same) {
                for (String key : Arrays.asList("gender", "birthdate", "nationality")) {
                    if (sent.get(key) != null) {
                        m.put(key, sent.get(key));
                    }
                }
            }
            return same;
        });
        backend.on("POST", "/api/wlapp-user/certify/check_passport", r -> {
            Map<String, Object> sent = r.json();
            Map<String, Object> m = member((String) sent.get("memberId"));
            boolean same = sent.get("passport") != null && sent.get("passport").equals(m.get("passport"))
                    && String.valueOf(sent.get("birthDate")).equals(String.valueOf(m.get("birthdate")))
                    && String.valueOf(sent.get("gender")).equals(String.valueOf(m.get("gender")));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", same);
            data.put("msg", same ? null : "The passport details do not match our records");
            return data;
        });
        backend.on("POST", "/api/wlapp-user/ocr/init", r -> {
            Map<String, Object> sent = r.json();
            member((String) sent.get("memberId"));
            String id = UUID.randomUUID().toString();
            sessions.put(id, sent);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ocrCertificateId", id);
            return data;
        });
        backend.on("GET", "/api/wlapp-user/ocr/latest_info", r -> {
            Map<String, Object> m = member(r.query.get("memberId"));
            String idType = (String) m.get("idType");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("idType", idType);
            data.put("idNumber", m.get(idType));
            data.put("profilePicLink", null);
            return data;
        });
        backend.on("POST", "/api/wlapp-user/ocr/upload_photo", r -> {
            Map<String, String[]> parts = multipart(r);
            String id = text(parts, "ocrCertificateId");
            Map<String, Object> session = id == null ? null : sessions.get(id);
            if (session == null) {
                throw new BackendStandIn.ApiError(400, "no such OCR session");
            }
            String[] file = parts.get("file");
            String type = text(parts, "certificateType");
            String imageType = text(parts, "imageType");
            int size = file == null ? 0 : file[1].length();
            uploads.add(new Upload(id, type, imageType, text(parts, "memberId"), file == null ? null : file[0], size));
            List<String> needed = NEEDED.get(type);
            boolean valid = size > 0 && needed != null && needed.contains(imageType);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("isValid", valid ? 1 : 0);
            return data;
        });
        backend.on("POST", "/api/wlapp-user/ocr/commit", r -> {
            Map<String, Object> sent = new LinkedHashMap<>(r.json());
            String id = (String) sent.get("ocrCertificateId");
            Map<String, Object> session = id == null ? null : sessions.get(id);
            if (session == null) {
                throw new BackendStandIn.ApiError(400, "no such OCR session");
            }
            List<String> have = new ArrayList<>();
            synchronized (uploads) {
                for (Upload u : uploads) {
                    if (u.ocrCertificateId.equals(id) && u.size > 0) {
                        have.add(u.imageType);
                    }
                }
            }
            List<String> needed = NEEDED.get(sent.get("certificateType"));
            int status = needed != null && have.containsAll(needed) ? 2 : 3;
            sent.put("status", status);
            commits.add(sent);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", status);
            return data;
        });
    }

    /** Adds (or replaces) a member record; returns it for the test to fill. */
    public Map<String, Object> addMember(String memberId, String idType, String idNumber) {
        Map<String, Object> m = new ConcurrentHashMap<>();
        m.put("memberId", memberId);
        m.put("idType", idType);
        if (idNumber != null) {
            m.put(idType, idNumber);
        }
        m.put("nationality", "BN");
        m.put("nationalityCode", "BN");
        members.put(memberId, m);
        return m;
    }

    public void addMethod(String certifyType, String title, String desc, String url, String iss) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("certifyType", certifyType);
        m.put("certifyTitle", title);
        m.put("certifyDesc", desc);
        m.put("url", url);
        m.put("iss", iss);
        m.put("disabled", false);
        m.put("showIdentityAgreement", 1);
        methods.add(m);
    }

    /** The uploads of one OCR session, oldest first. */
    public List<Upload> uploadsOf(String ocrCertificateId) {
        List<Upload> list = new ArrayList<>();
        synchronized (uploads) {
            for (Upload u : uploads) {
                if (u.ocrCertificateId.equals(ocrCertificateId)) {
                    list.add(u);
                }
            }
        }
        return list;
    }

    private Object methodsFor(BackendStandIn.Request r) {
        member((String) r.json().get("memberId"));
        synchronized (methods) {
            return new ArrayList<>(methods);
        }
    }

    /** A member this part holds, else the account's own member. */
    public Object memberInfo(BackendStandIn backend, BackendStandIn.Request r) {
        if (!members.containsKey(String.valueOf(r.query.get("memberId")))) {
            return backend.account.memberInfo(r); // the account's own member
        }
        Map<String, Object> m = member(r.query.get("memberId"));
        Map<String, Object> info = new LinkedHashMap<>(m);
        info.put("owner", Boolean.TRUE.equals(m.get("owner")) ? 1 : 0);
        return info;
    }

    private Map<String, Object> member(String memberId) {
        Map<String, Object> m = memberId == null ? null : members.get(memberId);
        if (m == null) {
            throw new BackendStandIn.ApiError(18100, "Member not found");
        }
        return m;
    }

    private static Map<String, Object> country(BackendStandIn backend, String code) {
        synchronized (backend.countries) {
            for (Map<String, Object> c : backend.countries) {
                if (c.get("code").equals(code)) {
                    return c;
                }
            }
        }
        return null;
    }

    private static String text(Map<String, String[]> parts, String name) {
        String[] p = parts.get(name);
        return p == null ? null : p[1];
    }

    /** The parts of a multipart/form-data body: name -> {file name or null, content}. */
    private static Map<String, String[]> multipart(BackendStandIn.Request r) {
        Map<String, String[]> parts = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).trim();
        for (String part : r.body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            if (name != null) {
                parts.put(name, new String[] {attribute(head, "filename"), content});
            }
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, Object> item(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** check_member: the ID check form (id type, id number, gender, birth date, nationality). */
    private static Map<String, Object> checkMemberConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        for (String lang : Arrays.asList("en", "bm")) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("text", item("title", "Verify member", "subtitle", "Confirm the member's details",
                    "subtitleNeedIC", "Add the member's IC", "next", "Next"));
            page.put("idOrder", Arrays.asList(item("label", "IC", "key", "icNumber"),
                    item("label", "Birth certificate", "key", "birthCertificateId"), item("label", "Passport", "key", "passport")));
            page.put("list", Arrays.asList(
                    item("type", "idType", "key", "idType", "label", "ID type", "require", true, "value", ""),
                    item("type", "input", "key", "idNumber", "label", "ID number", "placeholder", "ID number", "require", true, "value", ""),
                    item("type", "gender", "key", "gender", "label", "Gender", "require", true, "value", "",
                            "item", Arrays.asList(item("key", "Male", "label", "Male", "value", "Male"),
                                    item("key", "Female", "label", "Female", "value", "Female"))),
                    item("type", "birthdate", "key", "birthdate", "label", "Date of birth", "placeholder", "Select", "require", true, "value", ""),
                    item("type", "country", "key", "nationality", "label", "Nationality", "placeholder", "Select", "require", false, "value", "")));
            config.put(lang, page);
        }
        return config;
    }

    /** member_complete_info_config: the fields a member record may be missing. */
    private static Map<String, Object> completeInfoConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        for (String lang : Arrays.asList("en", "bm")) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("gender", item("apiKey", "gender", "key", "gender", "label", "Gender", "type", "gender", "isRequired", true,
                    "item", Arrays.asList(item("label", "Male"), item("label", "Female"))));
            info.put("birthdate", item("apiKey", "birthdate", "key", "birthdate", "label", "Date of birth", "placeholder", "Select",
                    "type", "birthdate", "isRequired", true));
            info.put("email", item("apiKey", "email", "key", "email", "label", "Email", "placeholder", "name@example.com",
                    "type", "input", "isRequired", true));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("text", item("title", "Complete your details", "confirm", "Save"));
            page.put("complete_info", info);
            config.put(lang, page);
        }
        return config;
    }
}
