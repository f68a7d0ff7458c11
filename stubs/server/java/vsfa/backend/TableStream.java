package vsfa.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in backend: the app's binary table stream (0x0F 0x13, 4-byte map size, then per table its
 * name, row count, field count and rows led by 0x03; each field a null flag byte and the value by
 * its metadata type), with the field order and types taken from the app's own sync metadata file
 * (one line per field: table name, four spaces, {"order","field","type"}).
 */
final class TableStream {
    static final class Field {
        final String column;
        final String type;

        Field(String column, String type) {
            this.column = column;
            this.type = type;
        }
    }

    private static final Pattern DATE_TIME = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.: ](\\d{1,3}))?)?)?");

    final Map<String, List<Field>> tables = new LinkedHashMap<>();

    TableStream(Path metadataFile) throws IOException {
        Map<String, Map<Integer, Field>> sorted = new LinkedHashMap<>();
        for (String line : Files.readAllLines(metadataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            String[] parts = line.split("    ", 2);
            JsonObject o = JsonParser.parseString(parts[1]).getAsJsonObject();
            String field = o.get("field").getAsString().replace("[", "").replace("]", "");
            sorted.computeIfAbsent(parts[0], k -> new java.util.TreeMap<>()).put(o.get("order").getAsInt(), new Field(field, type(o.get("type").getAsString())));
        }
        sorted.forEach((t, m) -> tables.put(t, new ArrayList<>(m.values())));
    }

    private static String type(String t) {
        switch (t.toLowerCase(Locale.ROOT)) {
            case "uniqueidentifier": case "uuid": case "guid": return "uuid";
            case "int": case "integer": case "bigint": case "smallint": return "int";
            case "bit": case "boolean": case "tinyint": case "byte": return "byte";
            case "datetime": case "date": case "smalldatetime": return "datetime";
            default: return "string";
        }
    }

    /** Writes the given tables (name -> rows) in the stream form. */
    byte[] encode(Map<String, List<Map<String, String>>> data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0f);
        out.write(0x13);
        writeInt(out, 1);
        for (Map.Entry<String, List<Map<String, String>>> e : data.entrySet()) {
            List<Field> fields = tables.get(e.getKey());
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
            writeInt(out, name.length);
            out.write(name);
            writeInt(out, e.getValue().size());
            writeInt(out, fields.size());
            for (Map<String, String> row : e.getValue()) {
                out.write(0x03);
                for (Field f : fields) writeValue(out, f, row.get(f.column));
            }
        }
        return out.toByteArray();
    }

    private static void writeValue(ByteArrayOutputStream out, Field f, String v) throws IOException {
        if (v == null) {
            out.write(0);
            return;
        }
        out.write(1);
        switch (f.type) {
            case "uuid":
                byte[] b = v.getBytes(StandardCharsets.UTF_8);
                if (b.length != 36) throw new IOException(f.column + " is not a UUID: " + v);
                out.write(b);
                break;
            case "int":
                writeInt(out, (int) Double.parseDouble(v));
                break;
            case "byte":
                out.write("true".equalsIgnoreCase(v) ? 1 : (int) Double.parseDouble(v));
                break;
            case "datetime":
                Matcher m = DATE_TIME.matcher(v);
                if (!m.find()) throw new IOException(f.column + " is not a date: " + v);
                int year = Integer.parseInt(m.group(1));
                out.write(year & 0xff);
                out.write(year >> 8);
                for (int g = 2; g <= 6; g++) out.write(m.group(g) == null ? 0 : Integer.parseInt(m.group(g)));
                int ms = m.group(7) == null ? 0 : Integer.parseInt(m.group(7));
                out.write(ms & 0xff);
                out.write(ms >> 8);
                break;
            default:
                byte[] s = v.getBytes(StandardCharsets.UTF_8);
                writeInt(out, s.length);
                out.write(s);
        }
    }

    /** Reads an uploaded stream into table name -> rows (column -> value as text). */
    Map<String, List<Map<String, String>>> decode(byte[] data) throws IOException {
        Map<String, List<Map<String, String>>> result = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        if (in.read() != 0x0f || in.read() != 0x13) throw new IOException("bad stream header");
        readInt(in);
        while (in.available() > 0) {
            byte[] name = new byte[readInt(in)];
            in.readFully(name);
            String table = new String(name, StandardCharsets.UTF_8);
            int rows = readInt(in);
            int fieldCount = readInt(in);
            List<Field> fields = tables.get(table);
            if (fields == null || fields.size() != fieldCount) throw new IOException("unknown table or field count: " + table);
            List<Map<String, String>> list = result.computeIfAbsent(table, k -> new ArrayList<>());
            for (int r = 0; r < rows; r++) {
                if (in.read() != 0x03) throw new IOException("bad row marker in " + table);
                Map<String, String> row = new LinkedHashMap<>();
                for (Field f : fields) row.put(f.column, readValue(in, f));
                list.add(row);
            }
        }
        return result;
    }

    private static String readValue(DataInputStream in, Field f) throws IOException {
        int flag = in.read();
        if (flag < 0) throw new EOFException();
        if (flag == 0) return null;
        switch (f.type) {
            case "uuid": {
                byte[] b = new byte[36];
                in.readFully(b);
                return new String(b, StandardCharsets.UTF_8);
            }
            case "int":
                return String.valueOf(readInt(in));
            case "byte":
                return String.valueOf(in.readUnsignedByte());
            case "datetime": {
                byte[] b = new byte[9];
                in.readFully(b);
                return String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d %03d", (b[0] & 0xff) | (b[1] & 0xff) << 8, b[2], b[3], b[4], b[5], b[6], (b[7] & 0xff) | (b[8] & 0xff) << 8);
            }
            default: {
                byte[] b = new byte[readInt(in)];
                in.readFully(b);
                return new String(b, StandardCharsets.UTF_8);
            }
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
        out.write(v >> 16 & 0xff);
        out.write(v >> 24 & 0xff);
    }

    private static int readInt(InputStream in) throws IOException {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            v |= b << (8 * i);
        }
        return v;
    }
}
