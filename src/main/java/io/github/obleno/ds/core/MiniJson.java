/*
 * A recursive-descent parser over one string with a single cursor, plus a writer that turns maps,
 * lists, strings, numbers and booleans back into compact JSON. parse skips whitespace, reads one
 * value, then requires the cursor to reach the end of the input. Each helper starts at its opening
 * character and leaves the cursor just past what it consumed. Every parse error surfaces as
 * IllegalArgumentException. num, str and bool read a parsed map, falling back to a default.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder + encoder JSON mínimo e sem dependências: objetos, arrays, strings,
 * números, booleanos e {@code null}.
 *
 * Números são entregues como {@link Double} e objetos como
 * {@link LinkedHashMap}.
 */
public final class MiniJson {

    private final String s;
    /**
     * The cursor is shared by all the parse helpers, so each parse call builds a new MiniJson.
     */
    private int p;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Analisa o JSON inteiro e devolve o valor de topo. */
    public static Object parse(String json) {
        MiniJson m = new MiniJson(json);
        m.ws();
        Object v;
        // Text that ends inside an object, array or escape runs the cursor past the end; that is
        // reported like every other parse error.
        try { v = m.value(); } catch (StringIndexOutOfBoundsException e) { throw m.err("unexpected end"); }
        m.ws();
        // Rejects input such as "{} x", where a complete value is followed by more text.
        if (m.p != m.s.length()) throw m.err("trailing text");
        return v;
    }

    /** Açúcar: analisa e exige que o topo seja um objeto. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String json) {
        Object v = parse(json);
        if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) v;
    }

    /**
     * The reported position is the cursor when the error is built, which can be one past the
     * offending character after a p++ read.
     */
    private IllegalArgumentException err(String m) {
        return new IllegalArgumentException("JSON " + m + " at " + p);
    }

    private void ws() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
    }

    private Object value() {
        if (p >= s.length()) throw err("unexpected end");
        char c = s.charAt(p);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Literals are matched by prefix. Anything else falls through to number, so a word like
        // "nil" fails there with "value expected".
        if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
        if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
        if (s.startsWith("null", p)) { p += 4; return null; }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> o = new LinkedHashMap<>();
        p++; // {
        ws();
        // Empty objects and arrays are handled before the loop, because the loop always expects a
        // key or a value first.
        if (s.charAt(p) == '}') { p++; return o; }
        while (true) {
            ws();
            if (s.charAt(p) != '"') throw err("key expected");
            String k = string();
            ws();
            if (s.charAt(p++) != ':') throw err("':' expected");
            ws();
            // A repeated key overwrites the earlier value, and LinkedHashMap keeps the key at its
            // first position: {"a":1,"b":2,"a":3} gives a=3, then b=2.
            o.put(k, value());
            ws();
            char d = s.charAt(p++);
            if (d == '}') return o;
            if (d != ',') throw err("',' or '}' expected");
        }
    }

    private List<Object> array() {
        List<Object> a = new ArrayList<>();
        p++; // [
        ws();
        if (s.charAt(p) == ']') { p++; return a; }
        while (true) {
            ws();
            a.add(value());
            ws();
            char d = s.charAt(p++);
            if (d == ']') return a;
            if (d != ',') throw err("',' or ']' expected");
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        p++; // "
        while (p < s.length()) {
            char c = s.charAt(p++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            // A backslash at the very end makes charAt throw StringIndexOutOfBoundsException,
            // which parse reports as "unexpected end".
            char e = s.charAt(p++);
            switch (e) {
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                    p += 4;
                    break;
                // Covers \", \\ and \/ by appending the escaped character itself; any other
                // character after a backslash is kept the same way.
                default: b.append(e);
            }
        }
        throw err("unterminated string");
    }

    private Double number() {
        // Collects a run of number characters and lets Double.valueOf judge them: "12.5e3" gives
        // 12500.0, while "1-2" passes the scan and then throws NumberFormatException.
        int st = p;
        while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
        if (st == p) throw err("value expected");
        return Double.valueOf(s.substring(st, p));
    }

    /** Serializa compacto (sem espaços). */
    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof String) {
            quote(b, (String) v);
        } else if (v instanceof Double || v instanceof Float) {
            // Inteiro sem decimal (800 → "800").
            double d = ((Number) v).doubleValue();
            // For example, 800.0 is written "800" and 0.5 stays "0.5". 1e15 fails the bound, so
            // Double writes it as "1.0E15".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
            else b.append(d);
        } else {
            b.append(v); // Boolean, Integer e similares
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') { b.append('\\').append(c); }
            else if (c == '\n') { b.append("\\n"); }
            else if (c < 0x20) { b.append(String.format("\\u%04x", (int) c)); }
            else b.append(c);
        }
        b.append('"');
    }

    // ---- extratores tolerantes ----

    public static double num(Map<String, Object> m, String k, double def) {
        // Any Number counts, so an Integer put in by hand is read as well as a parsed Double; a
        // missing key or a null value gives def.
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    public static String str(Map<String, Object> m, String k, String def) {
        Object v = m.get(k);
        // Same rule as num: only a value of the exact type is returned, and anything else gives
        // def.
        return v instanceof String ? (String) v : def;
    }

    public static boolean bool(Map<String, Object> m, String k, boolean def) {
        Object v = m.get(k);
        return v instanceof Boolean ? (Boolean) v : def;
    }
}
