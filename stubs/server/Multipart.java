// Part of the stand-in for the WelleLor web service: reads the app's multipart request bodies.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's multipart bodies. HttpRequest writes parts without an opening boundary line and
 * may leave out the closing one, so parts are taken as the pieces between boundary lines.
 */
final class Multipart {
    final Map<String, Object> fields = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();

    Multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<int[]> pieces = new ArrayList<>();
        int start = 0;
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) {
            pieces.add(new int[]{start, i});
            start = i + delim.length;
        }
        pieces.add(new int[]{start, body.length});
        for (int[] p : pieces) part(body, p[0], p[1]);
    }

    private void part(byte[] b, int from, int to) {
        while (from < to && (b[from] == '\r' || b[from] == '\n')) from++;
        if (to - from < 2 || (b[from] == '-' && b[from + 1] == '-' && to - from <= 4)) return;
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int h = indexOf(b, sep, from);
        if (h < 0 || h > to) return;
        String head = new String(b, from, h - from, StandardCharsets.UTF_8);
        int end = to;
        if (end - 2 >= h + 4 && b[end - 2] == '\r' && b[end - 1] == '\n') end -= 2;
        byte[] content = java.util.Arrays.copyOfRange(b, h + 4, Math.max(h + 4, end));
        String name = attr(head, "name");
        if (name == null) return;
        String filename = attr(head, "filename");
        if (filename != null) {
            files.put(name, content);
            Matcher m = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)").matcher(head);
            fileTypes.put(name, m.find() ? m.group(1).trim() : "application/octet-stream");
        } else {
            fields.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
