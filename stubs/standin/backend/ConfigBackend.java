// Stand-in for the app's backend, config and log part (the real servers can't be had here): the config
// params and server strings that the config service serves under their keys (the md5 the service adds
// follows their content), and the log-recovery upload, which keeps each multipart request it got with
// its form fields and its zip. Answers are computed from what was sent; nothing is a fixed reply.
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigBackend {

    /** Config key of the server strings: {resName: {en, ms, zh}}. */
    public static final String STRINGS = "android_multilingual_configuration";
    /** Config key of the config params: {name: value or list}. */
    public static final String PARAMS = "base_config_params_312";

    /** One log-recovery upload: its form fields and, when it carried one, the zip's name and bytes. */
    public static class LogUpload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileName;
        public byte[] zip;
    }

    private final BackendStandIn backend;
    /** Log-recovery uploads, oldest first. */
    public final List<LogUpload> logUploads = Collections.synchronizedList(new ArrayList<>());

    public ConfigBackend(BackendStandIn backend) {
        this.backend = backend;
        backend.on("POST", "/api/wlapp-user/log/recovery/upload", r -> {
            LogUpload upload = parse(r);
            if (upload.fields.get("taskId") == null || upload.fields.get("taskId").isEmpty()) {
                throw new BackendStandIn.ApiError(400, "taskId is required");
            }
            logUploads.add(upload);
            return upload.fileName != null;
        });
    }

    /** Serves one server string in English and Malay. */
    public void string(String name, String en, String ms) {
        Map<String, Object> texts = new LinkedHashMap<>();
        texts.put("en", en);
        texts.put("ms", ms);
        table(STRINGS).put(name, texts);
    }

    /** Serves one config param. */
    public void param(String name, Object value) {
        table(PARAMS).put(name, value);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> table(String key) {
        return (Map<String, Object>) backend.configs.computeIfAbsent(key, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Reads a multipart/form-data body: text parts into fields, the "file" part into fileName and zip. */
    private static LogUpload parse(BackendStandIn.Request r) {
        LogUpload upload = new LogUpload();
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return upload;
        }
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.bytes;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headStart);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                upload.fileName = fileName;
                upload.zip = content;
            } else if (name != null) {
                upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return upload;
    }

    private static String attribute(String head, String attribute) {
        String key = " " + attribute + "=\"";
        int at = head.indexOf(key);
        if (at < 0) {
            key = ";" + attribute + "=\"";
            at = head.indexOf(key);
        }
        return at < 0 ? null : head.substring(at + key.length(), head.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
