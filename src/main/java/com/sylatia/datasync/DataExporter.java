package com.sylatia.datasync;

import com.sylatia.datasync.util.ConverByte;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fentalio.framework.db.BaseEntity;

/**
 * Writes one field of a row into the binary table stream, in the form ConvertType reads back:
 * one flag byte (0 = null, 1 = value), then the value by its metadata type:
 * uniqueidentifier 36 bytes of text, int 4 bytes little-endian, bit/tinyint 1 byte,
 * datetime 9 bytes (year 2 bytes LE, month, day, hour, minute, second, millisecond 2 bytes LE),
 * every other type (nvarchar, decimal...) a 4-byte little-endian length and UTF-8 bytes.
 */
public class DataExporter {
    private static final Pattern DATE_TIME = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.: ](\\d{1,3}))?)?)?");

    /**
     * @param field the column name, plain or in square brackets ("[TID]")
     */
    public static void exporterFromDb2StreamNew(OutputStream ops, BaseEntity bean, String type, String field) throws IOException {
        String value = bean.getValue(getColumnName(field));
        if (value == null) {
            ops.write(0);
            return;
        }
        ops.write(1);
        switch (normalizeType(type)) {
            case "uniqueidentifier": {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                if (bytes.length != 36) {
                    throw new IOException(String.format("字段%1$s的值不是36位的UUID:%2$s", field, value));
                }
                ops.write(bytes);
                break;
            }
            case "int":
                ops.write(ConverByte.intToByteArray(toInt(value), 4));
                break;
            case "bit":
            case "tinyint":
                ops.write(toInt(value) & 0xff);
                break;
            case "datetime": {
                Matcher m = DATE_TIME.matcher(value.trim());
                if (!m.find()) {
                    throw new IOException(String.format("字段%1$s的值不是日期时间:%2$s", field, value));
                }
                ops.write(ConverByte.intToByteArray(Integer.parseInt(m.group(1)), 2));
                ops.write(Integer.parseInt(m.group(2)));
                ops.write(Integer.parseInt(m.group(3)));
                ops.write(m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                ops.write(m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
                ops.write(m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
                ops.write(ConverByte.intToByteArray(m.group(7) == null ? 0 : Integer.parseInt(m.group(7)), 2));
                break;
            }
            default: {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                ops.write(ConverByte.intToByteArray(bytes.length, 4));
                ops.write(bytes);
                break;
            }
        }
    }

    /**
     * "[TID]" gives "TID"; a name without brackets is returned as it is.
     */
    static String getColumnName(String field) {
        int start = field.indexOf('[');
        int end = field.indexOf(']');
        return start >= 0 && end > start ? field.substring(start + 1, end) : field.trim();
    }

    /**
     * Maps the type names of the metadata to the few stream forms ("true"/"false" are accepted for
     * bit; an int column holding "12.0" is written as 12).
     */
    static String normalizeType(String type) {
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "uniqueidentifier":
            case "uuid":
            case "guid":
                return "uniqueidentifier";
            case "int":
            case "integer":
            case "bigint":
            case "smallint":
                return "int";
            case "bit":
            case "boolean":
                return "bit";
            case "tinyint":
            case "byte":
                return "tinyint";
            case "datetime":
            case "date":
            case "smalldatetime":
                return "datetime";
            case "decimal":
            case "money":
            case "numeric":
                return "decimal";
            default:
                return "nvarchar";
        }
    }

    private static int toInt(String value) {
        String v = value.trim();
        if ("true".equalsIgnoreCase(v)) return 1;
        if ("false".equalsIgnoreCase(v) || v.isEmpty()) return 0;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(v);
            if (d >= Integer.MAX_VALUE + 1.0 || d <= Integer.MIN_VALUE - 1.0) {
                throw new NumberFormatException("超出4字节整数范围:" + v);
            }
            return (int) d;
        }
    }
}
