/* Part of the content server stand-in: a tiny JSON reader for its data files and an ASCII-only JSON writer. */
package contentserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Objects become LinkedHashMaps, arrays Lists, numbers Longs. */
    static Object parse(String text) {
        return new Json(text).value();
    }

    private char next() {
        while (Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.charAt(i);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            i++;
            while (next() != '}') {
                String key = (String) value();
                next();
                i++; // ':'
                map.put(key, value());
                if (next() == ',') {
                    i++;
                }
            }
            i++;
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            i++;
            while (next() != ']') {
                list.add(value());
                if (next() == ',') {
                    i++;
                }
            }
            i++;
            return list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            i++;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                    default: break;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        int start = i;
        while (i < s.length() && "-0123456789truefalsn".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String word = s.substring(start, i);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        return word.equals("null") ? null : Long.valueOf(word);
    }

    /** Writes maps, lists, strings, numbers and booleans; every non-ASCII character as \\uXXXX. */
    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') {
                    sb.append(',');
                }
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (Object item : (List<?>) o) {
                if (sb.charAt(sb.length() - 1) != '[') {
                    sb.append(',');
                }
                write(sb, item);
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(o);
        }
    }
}
