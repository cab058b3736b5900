// Part of the stand-in for the WelleLor web service: a small JSON reader and writer (the plain JVM has no org.json).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are LinkedHashMap<String,Object>, arrays are ArrayList<Object>, numbers are Long or
 * Double, JSON null is Java null. Map keys that start with "_" are the server's own and are never
 * written out.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
        return v;
    }

    /** Parses text that should hold an object; anything else gives an empty map. */
    static Map<String, Object> parseObject(String text) {
        try {
            Map<String, Object> m = map(parse(text == null ? "" : text.trim()));
            return m != null ? m : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private char next() {
        ws();
        if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            ws();
            if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
            do {
                if (next() != '"') throw new IllegalArgumentException("JSON: key expected at " + i);
                String k = string();
                if (next() != ':') throw new IllegalArgumentException("JSON: colon expected at " + i);
                m.put(k, value());
                c = next();
            } while (c == ',');
            if (c != '}') throw new IllegalArgumentException("JSON: } expected at " + i);
            return m;
        }
        if (c == '[') {
            List<Object> a = new ArrayList<>();
            ws();
            if (i < s.length() && s.charAt(i) == ']') { i++; return a; }
            do { a.add(value()); c = next(); } while (c == ',');
            if (c != ']') throw new IllegalArgumentException("JSON: ] expected at " + i);
            return a;
        }
        if (c == '"') return string();
        i--;
        for (Object[] lit : new Object[][]{{"true", true}, {"false", false}, {"null", null}}) {
            if (s.startsWith((String) lit[0], i)) { i += ((String) lit[0]).length(); return lit[1]; }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + i);
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            // Raw control characters such as a newline are kept inside a string as they are,
            // though the JSON standard requires them to be escaped.
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        throw new IllegalArgumentException("JSON: unterminated string");
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (String.valueOf(e.getKey()).startsWith("_")) continue;
                b.append(sep);
                sep = ",";
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof Iterable) {
            String sep = "[";
            for (Object o : (Iterable<?>) v) {
                b.append(sep);
                sep = ",";
                write(b, o);
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            b.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String str) {
        b.append('"');
        for (char c : str.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    // ---- typed reads; the app sends numbers and flags as text in multipart bodies ----

    static long num(Object v, long dflt) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        try { return v instanceof String ? (long) Double.parseDouble(((String) v).trim()) : dflt; } catch (NumberFormatException e) { return dflt; }
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return "true".equals(v) || "1".equals(v) || "True".equals(v);
    }

    static String str(Object v) { return v == null ? null : v instanceof String ? (String) v : write(v); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        return v instanceof String && ((String) v).trim().startsWith("{") ? parseObject((String) v) : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        if (v instanceof List) return (List<Object>) v;
        try {
            Object o = v instanceof String && ((String) v).trim().startsWith("[") ? parse(((String) v).trim()) : null;
            return o instanceof List ? (List<Object>) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Deep copy of maps and lists, so what is handed out never shares state with the store. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, copy(x)));
            return (T) m;
        }
        if (v instanceof List) {
            List<Object> a = new ArrayList<>();
            for (Object o : (List<Object>) v) a.add(copy(o));
            return (T) a;
        }
        return v;
    }
}
