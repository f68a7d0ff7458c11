/*
 * Reads and writes the primitive field encodings of the sync stream: little-endian ints,
 * length-prefixed strings (also used for decimals), single bytes, 36-character UUID text and a
 * 9-byte date. refactorDate and readDate are counterparts. The writer splits a formatted date
 * string into numeric parts, and the reader rebuilds a Calendar from the same byte layout.
 */
package com.sylatia.datasync.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.DateTimeUtils;

public class ConvertType {
    public static InputStream StringTOInputStream(String inputstring)throws Exception{

        // Encodes with the platform default charset.
        ByteArrayInputStream stringStream = new ByteArrayInputStream(inputstring.getBytes()) ;

        return stringStream;
    }

    public static byte readBoolean(InputStream ops) throws IOException {
        // One read call; at end of stream the byte stays 0, so 0 is returned rather than an error.
        byte[] bytes = new byte[1] ;
        ops.read(bytes) ;
        return bytes[0] ;
    }

    public static byte readByte(InputStream ops) throws IOException {
        // Behaves exactly like readBoolean, returning 0 at end of stream.
        byte[] bytes = new byte[1] ;
        ops.read(bytes) ;
        return bytes[0] ;
    }

    public static Date readDate(InputStream ops) throws IOException {
        // Layout: year 2 bytes, then month, day, hour, minute and second at 1 byte each, then
        // millisecond 2 bytes, with multi-byte parts little-endian; e.g. millisecond bytes F4 01
        // give 500.
        byte[] bytes = new byte[9] ;
        readFully(ops, bytes) ;

        byte[] year = new byte[]{bytes[0],bytes[1],0,0} ;
        byte[] month = new byte[]{bytes[2],0,0,0} ;
        byte[]  day= new byte[]{bytes[3],0,0,0} ;
        byte[]  hour= new byte[]{bytes[4],0,0,0} ;
        byte[]  minute= new byte[]{bytes[5],0,0,0} ;
        byte[]  second= new byte[]{bytes[6],0,0,0} ;
        byte[] millisecond = new byte[]{bytes[7],bytes[8],0,0} ;

        int year_int = ConverByte.byteArraytoInt(year) ;
        int month_int = ConverByte.byteArraytoInt(month) ;
        int day_int = ConverByte.byteArraytoInt(day) ;
        int hour_int = ConverByte.byteArraytoInt(hour) ;
        int minute_int = ConverByte.byteArraytoInt(minute) ;
        int second_int = ConverByte.byteArraytoInt(second) ;
        int millisecond_int = ConverByte.byteArraytoInt(millisecond) ;

        // The calendar from InnerClock supplies the time zone; month is stored 1-based, so it is
        // shifted to Calendar's 0-based month.
        Calendar calendar = InnerClock.getCurrentCalendar() ;
        calendar.set(year_int,month_int-1,day_int,hour_int,minute_int,second_int);
        calendar.set(Calendar.MILLISECOND,millisecond_int);
        Date date = calendar.getTime() ;

        return date;
    }

    public static String readDecimal(InputStream ops) throws IOException {

        // Decimals travel as length-prefixed strings, so no numeric parsing happens here.
        return ConvertType.readString(ops);
    }


    public static  int readInt(InputStream ops) throws IOException {
        // Four little-endian bytes; a short stream leaves the missing high bytes 0.
        byte[] bytes = new byte[4] ;
        readFully(ops, bytes) ;
        return ConverByte.byteArraytoInt(bytes);
    }

    // Fills bytes from the stream; at end of stream the remaining bytes stay 0.
    private static void readFully(InputStream ops, byte[] bytes) throws IOException {
        int off = 0;
        while (off < bytes.length) {
            int n = ops.read(bytes, off, bytes.length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
    }

    public static String readString(InputStream ops) throws IOException {
        //长度已经展开，并且是字符串
        int extendedLength = readInt(ops) ;
        if (extendedLength < 0) {
            throw new IOException("Invalid string length: " + extendedLength);
        }
        // Initial capacity is capped at 8192 so a large declared length does not preallocate;
        // reading stops early at end of stream, which gives a shorter string.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(extendedLength, 8192));
        byte[] chunk = new byte[8192];
        int remaining = extendedLength;
        while (remaining > 0) {
            int n = ops.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                break;
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }

        // Decoded with the platform default charset, the same charset StringTOInputStream encodes
        // with.
        String s = new String (buffer.toByteArray());

        return s;
    }

    public static UUID readUUID(InputStream ops) throws IOException {
        // Expects the 36-character text form; a single read may fill fewer bytes, and
        // UUID.fromString throws IllegalArgumentException on malformed text.
        byte[] bytes = new byte[36] ;
        ops.read(bytes);
        return UUID.fromString(new String(bytes));
    }

    public static void refactorDate (Date date,OutputStream ops) throws Exception {
        // Each numeric part is cut from fixed positions of this format: yyyy 0-4, MM 5-7, dd 8-10,
        // HH 11-13, mm 14-16, ss 17-19, SSS 20-23; the zone suffix is never read.
        String dateFormate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss.SSSZ", date);

        InputStream  year_stream = ConvertType.StringTOInputStream(dateFormate.substring(0,4)) ;


        // year_byte is reused as a four-byte scratch buffer for every part, and readLength bounds
        // the digits parsed.
        byte[] year_byte = new byte[4] ;
        int readLength = year_stream.read(year_byte) ;
        // Year and millisecond take two little-endian bytes, e.g. millisecond text 045 becomes 2D
        // 00.
        ops.write(ConverByte.intToByteArray(Integer.parseInt(new String(year_byte,0,readLength)),2));

        InputStream  month_stream = ConvertType.StringTOInputStream(dateFormate.substring(5,7)) ;

        readLength = month_stream.read(year_byte) ;
        // OutputStream.write(int) keeps only the low 8 bits, which is enough for month through
        // second.
        ops.write(Integer.parseInt(new String(year_byte,0,readLength)));


        InputStream  day_stream = ConvertType.StringTOInputStream(dateFormate.substring(8,10)) ;
        readLength = day_stream.read(year_byte) ;
        ops.write(Integer.parseInt(new String(year_byte,0,readLength)));


        InputStream  hour_stream = ConvertType.StringTOInputStream(dateFormate.substring(11,13)) ;
        readLength = hour_stream.read(year_byte) ;
        ops.write(Integer.parseInt(new String(year_byte,0,readLength)));


        InputStream  minute_stream = ConvertType.StringTOInputStream(dateFormate.substring(14,16)) ;
        readLength = minute_stream.read(year_byte) ;
        ops.write(Integer.parseInt(new String(year_byte,0,readLength)));


        InputStream  second_stream = ConvertType.StringTOInputStream(dateFormate.substring(17,19)) ;
        readLength = second_stream.read(year_byte) ;
        ops.write(Integer.parseInt(new String(year_byte,0,readLength)));


        InputStream  millisecond_stream = ConvertType.StringTOInputStream(dateFormate.substring(20,23)) ;
        readLength = millisecond_stream.read(year_byte) ;
        ops.write(ConverByte.intToByteArray(Integer.parseInt(new String(year_byte,0,readLength)),2));

    }

}
