// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// Request: the one place where an incoming HTTP request is parsed (script, action key, token, form
// fields, multipart text parts and file parts).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One parsed call: POST /utils/{script}?{key}={action} with a form or multipart body. */
final class Request {

    /** An uploaded file part. filename is the basename of what the app sent (a full device path). */
    static final class FilePart {
        final String filename;
        final byte[] bytes;

        FilePart(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** The query keys the app uses to name an action. */
    static final List<String> ACTION_KEYS =
            List.of("do", "get", "auth_get", "auth_do", "auth_add", "auth_update", "auth_delete");

    final String method;
    final String script;   // "user_app.php" or "vendor_app.php" (whatever follows /utils/)
    final String key;      // one of ACTION_KEYS, or null when the query names none (or several)
    final String action;   // the value of that key
    final String token;    // from "Authorization: Bearer <token>", or null
    private final Map<String, String> fields;
    private final Map<String, FilePart> files;

    private Request(String method, String script, String key, String action, String token,
                    Map<String, String> fields, Map<String, FilePart> files) {
        this.method = method;
        this.script = script;
        this.key = key;
        this.action = action;
        this.token = token;
        this.fields = fields;
        this.files = files;
    }

    static Request parse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String script = path.startsWith("/utils/") ? path.substring("/utils/".length()) : path;

        String key = null, action = null;
        for (Map.Entry<String, String> q : decodeForm(ex.getRequestURI().getRawQuery()).entrySet()) {
            if (!ACTION_KEYS.contains(q.getKey())) continue;
            if (key != null) { key = null; action = null; break; }   // ambiguous: treat as no action
            key = q.getKey();
            action = q.getValue();
        }

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = auth.substring(7).trim();
        }

        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, FilePart> files = new LinkedHashMap<>();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            fields = decodeForm(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            decodeMultipart(body, boundary(ex.getRequestHeaders().getFirst("Content-Type")), fields, files);
        }

        return new Request(ex.getRequestMethod(), script, key, action, token, fields, files);
    }

    /** Whether the form had this field at all (Retrofit leaves out a null @Field or @Part). */
    boolean has(String name) {
        return fields.containsKey(name);
    }

    /** The uploaded file part of this name, or null. */
    FilePart file(String name) {
        return files.get(name);
    }

    /** A form field, trimmed; "" when absent. */
    String field(String name) {
        return raw(name).trim();
    }

    /** A form field exactly as sent (used for passwords); "" when absent. */
    String raw(String name) {
        String v = fields.get(name);
        return v == null ? "" : v;
    }

    /** Decodes "a=1&b=2" (URL-encoded, UTF-8). A repeated name keeps its last value, as PHP does. */
    static Map<String, String> decodeForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    private static String boundary(String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Splits a multipart/form-data body (as OkHttp writes it) into text fields and file parts.
     * A part with a filename is a file; any other part is a text field (its own Content-Type,
     * "multipart/form-data" from the app, is ignored). A repeated name keeps its last value.
     */
    static void decodeMultipart(byte[] body, String boundary, Map<String, String> fields,
                                Map<String, FilePart> files) {
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return;   // the last one
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headerEnd = indexOf(body, headersEnd, pos);
            if (headerEnd < 0) return;
            int contentStart = headerEnd + headersEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) return;

            String disposition = "";
            for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20)) disposition = line;
            }
            Matcher name = NAME.matcher(disposition);
            if (name.find()) {
                byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
                Matcher filename = FILENAME.matcher(disposition);
                if (filename.find()) {
                    files.put(name.group(1), new FilePart(basename(filename.group(1)), content));
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = contentEnd + 2;   // at the next "--boundary"
        }
    }

    /** "/storage/emulated/0/DCIM/a.jpg" -> "a.jpg" (either slash). */
    static String basename(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
