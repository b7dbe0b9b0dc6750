/*
 * Part of the stand-in for the app's API server (see ApiServer): a minimal JSON reader and writer,
 * written for this project so the stand-in runs on a plain JVM without org.json. Objects are
 * Maps, arrays Lists, whole numbers Longs.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        if (j.skip() < text.length()) throw j.bad();
        return v;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("bad JSON at offset " + i);
    }

    private Object value() {
        if (skip() >= s.length()) throw bad();
        char c = s.charAt(i);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i++;
            if (skip() < s.length() && s.charAt(i) == (obj ? '}' : ']')) { i++; return obj ? m : l; }
            char end;
            do {
                if (obj) {
                    skip();
                    String k = str();
                    if (skip() >= s.length() || s.charAt(i++) != ':') throw bad();
                    m.put(k, value());
                } else {
                    l.add(value());
                }
                if (skip() >= s.length()) throw bad();
                end = s.charAt(i++);
            } while (end == ',');
            if (end != (obj ? '}' : ']')) throw bad();
            return obj ? m : l;
        }
        if (c == '"') return str();
        for (String w : new String[] {"true", "false", "null"}) {
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        }
        int start = i;
        while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw bad();
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    private String str() {
        if (s.charAt(i++) != '"') throw bad();
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            switch (c) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> e = it.next();
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                if (it.hasNext()) b.append(',');
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext(); ) {
                write(it.next(), b);
                if (it.hasNext()) b.append(',');
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v); // Number, Boolean or null
        }
    }
}
