// Part of the stand-in for the WelleLor web service: looks up the app's string resources (JSON keys, paths).
package stubserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's string resources. The app names every JSON key, url path and code through
 * getString(R.string.x), so the server reads the same values from src/main/res/values and uses
 * them; a name with no resource stands for itself.
 */
final class Res {
    private final Map<String, String> strings = new HashMap<>();

    Res(File valuesDir) {
        File[] files = valuesDir.listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) throw new IllegalStateException("No resource folder at " + valuesDir.getAbsolutePath()
                + " (set -Dstubserver.res=<path to res/values>)");
        for (File f : files) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                Document doc = dbf.newDocumentBuilder().parse(f);
                NodeList nodes = doc.getElementsByTagName("string");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    strings.put(e.getAttribute("name"), unescape(e.getTextContent()));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + f + ": " + e.getMessage(), e);
            }
        }
    }

    private static String unescape(String v) {
        String t = v;
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\\' && i + 1 < t.length()) {
                char n = t.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The value of R.string.name (following @string/ references), or the name itself. */
    String k(String name) {
        String v = strings.get(name);
        for (int hop = 0; v != null && v.startsWith("@string/") && hop < 5; hop++) {
            String next = strings.get(v.substring(8));
            if (next == null) break;
            v = next;
        }
        return v == null ? name : v;
    }

    /** Display text of R.string.name, or the fallback when the app has no such string. */
    String text(String name, String fallback) {
        return strings.containsKey(name) ? k(name) : fallback;
    }

    boolean has(String name) { return strings.containsKey(name); }

    private static final Pattern REF = Pattern.compile("\\{@string/([A-Za-z0-9_]+)}");

    /** Data-file text: a whole "@string/x" value, or "{@string/x}" inside text, becomes the app's value. */
    String resolve(String v) {
        if (v.startsWith("@string/") && v.indexOf(' ') < 0) return k(v.substring(8));
        Matcher m = REF.matcher(v);
        StringBuffer b = new StringBuffer();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(k(m.group(1))));
        m.appendTail(b);
        return b.toString();
    }
}
