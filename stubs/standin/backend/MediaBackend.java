// Stand-in for the file services of the app's backend (the real servers can't be had here): the
// routines file upload (multipart POST; the file is stored and its id answered) and the IM upload
// token (one fresh file id and upload path per announced file; the file is then PUT to that path, as
// to a presigned storage URL). Files are kept in memory with what was sent; nothing is a fixed reply.
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MediaBackend {

    /** One stored file. */
    public static class StoredFile {
        public final String id;
        public final String name;
        public final String contentType;
        /** Form fields sent with the file (module), or the IM channel and member. */
        public final Map<String, String> fields;
        public volatile byte[] bytes;
        /** The length the app announced for a token, -1 for a direct upload. */
        public final long announcedLength;

        StoredFile(String id, String name, String contentType, Map<String, String> fields, byte[] bytes, long announcedLength) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.fields = fields;
            this.bytes = bytes;
            this.announcedLength = announcedLength;
        }
    }

    /** Files by id, uploaded directly or through a token (bytes null until the PUT arrives). */
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    public MediaBackend(BackendStandIn server) {
        server.on("POST", "/api/routines/app/file/upload", r -> {
            String type = r.header("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                throw new BackendStandIn.ApiError(400, "multipart body expected");
            }
            Map<String, String> fields = new LinkedHashMap<>();
            StoredFile file = null;
            for (Part part : parts(r.bytes, type.substring(b + 9).replace("\"", ""))) {
                if (part.fileName == null) {
                    fields.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
                } else if ("file".equals(part.name)) {
                    file = new StoredFile(UUID.randomUUID().toString(), part.fileName, part.contentType, fields, part.bytes, -1);
                }
            }
            if (file == null || file.bytes.length == 0) {
                throw new BackendStandIn.ApiError(400, "no file");
            }
            files.put(file.id, file);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", file.id);
            return data;
        });
        server.on("POST", "/api/hm-dtx/app/im/upload-token", r -> {
            Map<String, Object> body = r.json();
            Object announced = body.get("files");
            if (!(announced instanceof List)) {
                throw new BackendStandIn.ApiError(400, "files is required");
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("channelId", String.valueOf(body.get("channelId")));
            fields.put("memberId", String.valueOf(body.get("memberId")));
            List<Map<String, Object>> tokens = new ArrayList<>();
            for (Object o : (List<?>) announced) {
                Map<?, ?> f = (Map<?, ?>) o;
                String id = UUID.randomUUID().toString().replace("-", "");
                long length = f.get("length") instanceof Number ? ((Number) f.get("length")).longValue() : -1;
                StoredFile file = new StoredFile(id, String.valueOf(f.get("fileName")), String.valueOf(f.get("fileType")), fields, null, length);
                files.put(id, file);
                String path = "/im-files/" + id;
                server.on("PUT", path, put -> {
                    if (file.bytes != null) {
                        throw new BackendStandIn.ApiError(409, "already uploaded");
                    }
                    file.bytes = put.bytes;
                    return null;
                });
                Map<String, Object> token = new LinkedHashMap<>();
                token.put("fileId", id);
                token.put("path", server.baseUrl() + path);
                token.put("errMsg", "");
                tokens.add(token);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("tokens", tokens);
            return data;
        });
    }

    private static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] bytes;
    }

    /** Splits a multipart/form-data body into its parts. */
    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            part.bytes = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        String marker = " " + key + "=\"";
        int i = header.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = header.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int from = i + marker.length();
        return header.substring(from, header.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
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
