/*
 * Converts field values between Java objects and strings according to a FieldType.FieldDataType,
 * with encodeFieldDataType dispatching to the print methods and decodeFieldDataType to the parse
 * methods. Dates, times and timestamps go through three per-thread SimpleDateFormat instances, so
 * concurrent callers never share a formatter. Print and parse methods for a type mirror each
 * other: printDateTime inserts the offset colon that parseTimestamp removes, and printUTCTime
 * moves milliseconds to the front of seven fraction digits that parseTime moves back.
 */
package com.miriria.m.util;

import com.miriria.m.model.index.FieldType;

import javax.xml.datatype.DatatypeFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DataTypeUtil {

    /**
     * Log tag for the warnings encodeFieldDataType writes when a value's class does not fit its
     * declared type.
     */
    static String TAG = "DataTypeConverter";

    /**
     * Returned by encodeFieldDataType for null data, whatever the declared type.
     */
    public static final String ENCODED_NULL = "";

  /**
   * SimpleDateFormat is not thread-safe, so each thread lazily builds its own copy on its first
   * get().
   */
  static  ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue()
        {
            SimpleDateFormat tmpDate = (SimpleDateFormat) DateFormat.getDateInstance();
            tmpDate.applyPattern("yyyy-MM-dd");
            return tmpDate;
        }
    };

 /**
  * S counts milliseconds, so parseTime puts an input fraction's milliseconds in the last three of
  * these seven digits and printUTCTime moves them back to the front.
  */
 static ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue()
        {
            SimpleDateFormat tmpDate = (SimpleDateFormat) DateFormat.getTimeInstance();
            tmpDate.applyPattern("HH:mm:ss.SSSSSSS");
            return tmpDate;
        }
    };
/**
 * The Z letter prints and reads offsets without a colon, such as +0200, which is why
 * parseTimestamp strips the colon and printDateTime adds it.
 */
static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue()
        {
            SimpleDateFormat tmpDate = (SimpleDateFormat) DateFormat.getDateTimeInstance();
            tmpDate.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return tmpDate;
        }
    };

    public DataTypeUtil() {

    }


    /**
     * A null type throws before null data is checked, so (null, null) fails rather than encoding.
     * Values whose class does not fit the type fall back to toString with a warning. INTEGER goes
     * through longValue, so 23.9 encodes as "23", and DOUBLE through doubleValue, so 23 encodes as
     * "23.0".
     */
    public static String encodeFieldDataType(Object data, FieldType.FieldDataType fieldDataType) {

        if (fieldDataType == null) {
            throw new RuntimeException("No DataType specified");
        }

        if(data == null) {
            return ENCODED_NULL;
        }

        switch (fieldDataType) {
            case CHAR:
                return data.toString();
            case DATE:
                if(data instanceof Date) {
                    return printUTCDate((Date) data);
                } else {
                    ILog.w(TAG, "Not a Date instance for DATE, using toString().");
                    return data.toString();
                }
            case TIME:
                if(data instanceof Date) {
                    return printUTCTime((Date) data);
                } else {
                    ILog.w(TAG,"Not a Date instance for TIME, using toString().");
                    return data.toString();
                }
            case TIMESTAMP:
                if(data instanceof Date) {
                    return printDateTime((Date) data);
                } else {
                    ILog.w(TAG,"Not a Date instance for TIMESTAMP, using toString().");
                    return data.toString();
                }
            case DOUBLE:
                if(data instanceof Number) {
                    return printDouble(((Number)data).doubleValue());
                } else {
                    ILog.w(TAG,"Not a Number instance for DOUBLE, using toString().");
                    return data.toString();
                }
            case INTEGER:
                if(data instanceof Number) {
                    return printLong(((Number)data).longValue());
                } else {
                    ILog.w(TAG,"Not a Number instance for INTEGER, using toString().");
                    return data.toString();
                }
            default:
                ILog.w(TAG,"Unknown SimpleSqlType: " + fieldDataType.name() + ", using toString().");
                return data.toString();
        }

    }

    /**
     * A null type fails in the switch with NullPointerException. DOUBLE and INTEGER come back
     * boxed as Double and Long, and bad numbers throw NumberFormatException, while bad dates and
     * times throw IllegalArgumentException.
     */
    public static Object decodeFieldDataType(String data, FieldType.FieldDataType fieldDataType) {
        switch (fieldDataType) {
            case CHAR:
                return data;
            case TIMESTAMP:
                return parseTimestamp(data);
            case DATE:
                return parseDate(data);
            case TIME:
                return parseTime(data);
            case DOUBLE:
                return parseDouble(data);
            case INTEGER:
                return parseLong(data);
            default:
                throw new RuntimeException("Unknown data type: " + fieldDataType);
        }
    }


    /**
     * Accepts only an optional sign and digits, so "23.0" throws NumberFormatException.
     */
    public static long parseLong(String data) {
        return Long.parseLong(data);
    }

    /**
     * Double.valueOf also reads the exponent form that printDouble can produce, such as "1.0E7".
     */
    public static double parseDouble(String data) {
        return Double.valueOf(data);
    }


    // Parses a timestamp with a time offset, e.g.
    // 2005-08-20T09:04:19.551+02:00 or 2005-08-20T09:04:19.551Z
    public static Date parseTimestamp(String data) {

        // An empty string makes charAt(-1) throw, which the catch turns into
        // IllegalArgumentException.
        try {
            data = data.trim();

            // Replace Z => +00:00
            if(data.charAt(data.length()-1) == 'Z') {
                // For example 2005-08-20T09:04:19.551Z becomes 2005-08-20T09:04:19.551+00:00,
                // which the next step reduces to +0000.
                data = data.substring(0, data.length() - 1) + "+00:00";
            }

            // cut colon from the last three chars (SimpleDateFormat quirk)
            if(data.charAt(data.length()-3) == ':') {
                // Takes all but the last three characters and appends the last two, so "+02:00"
                // becomes "+0200".
                String n = data.substring(0, data.length() - 3);
                n += data.substring(data.length() - 2);
                data = n;
            }
            return dateTimeFormat.get().parse(data);

        } catch (Exception e) {
            // The message shows the string after the Z and colon rewrites, not the caller's exact
            // input.
            throw new IllegalArgumentException("Cannot decodeFieldDataType datetime: " + data, e);
        }
    }

    /**
     * Uses the formatter's default leniency, so an out-of-range day such as 2015-02-30 rolls over
     * into March instead of failing.
     */
    public static Date parseDate(String data) {
        try {
            return dateFormat.get().parse(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot decodeFieldDataType date: " + data, e);
        }
    }

    // Turns the fractional seconds into 7 digits of milliseconds before parsing with HH:mm:ss.SSSSSSS
    public static Date parseTime(String data) {
        // An empty string fails at charAt(lenData-1) and is rethrown as IllegalArgumentException.
        try {
            int periodIdx = data.indexOf('.');
            int lenData = data.length();
            if (periodIdx < 0 && Character.isDigit(data.charAt(lenData-1))) {
                // Time without fractional seconds, just add the 7 zeroes
                data = data + ".0000000";
            } else {
                // Add zeroes if missing
                int i=0;
                // Counts the consecutive digits right after the period into i, stopping at the end
                // of the string or at the first non-digit.
                do {
                    if(periodIdx+i+1 >= lenData) break;
                    if(Character.isDigit(data.charAt(periodIdx+i+1))) {
                        i++;
                    } else {
                        break;
                    }
                } while(true);

                // The pattern's S counts milliseconds, so the first three digits (padded) become
                // the last three of seven, e.g. 23:59:59.123 becomes 23:59:59.0000123, and
                // anything after the digits is dropped. With no digits the string is parsed as is.
                if (i > 0) {
                    // Worked case: "23:59:59.5" gives i=1, so "5" padded to "500" yields
                    // "23:59:59.0000500", or 500 ms. "23:59:59.1234567" gives i=7, but only "123"
                    // is kept.
                    int d = periodIdx + 1;
                    data = data.substring(0, d) + "0000" + (data.substring(d, d + Math.min(i, 3)) + "00").substring(0, 3);
                }
            }
            // Only the time fields are set, so the date part of the result is the formatter's
            // default epoch day.
            return timeFormat.get().parse(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot decodeFieldDataType time: " + data, e);
        }
    }

    public static String printLong(long data) {
        return Long.toString(data);
    }

    /**
     * Very large or small values print in exponent form, for example 1e7 prints as "1.0E7".
     */
    public static String printDouble(double data) {
        return Double.toString(data);
    }


    /**
     * The offset is that of the formatter's time zone, and the inserted colon gives "+00:00",
     * which parseTimestamp accepts back.
     */
    public static String printDateTime(Date date) {
        // Formatted as 2015-08-21T16:30:21.333+0000
        String str = dateTimeFormat.get().format(date);

        // Insert a colon between the offset hours and minutes.
        return str.substring(0,str.length()-2) +":"+ str.substring(str.length()-2);
    }

    /**
     * Prints only the yyyy-MM-dd part in the formatter's time zone, dropping the time of day.
     */
    static public String printUTCDate(Date date) {
        return dateFormat.get().format(date);
    }

    static public String printUTCTime(Date date) {
        // The pattern prints milliseconds as the last three of seven digits; they are moved to the
        // front, so 123 ms prints as .1230000.
        String str = timeFormat.get().format(date);
        // "23:00:00.0000123" becomes "23:00:00." plus "123" plus "0000". parseTime keeps the first
        // three fraction digits, so it reads this back as 123 ms.
        return str.substring(0, str.length() - 7) + str.substring(str.length() - 3) + "0000";
    }

    /**
     * Encodes one fixed instant as every type, then decodes a sample string for every type,
     * printing each result. The DATE, TIME and TIMESTAMP lines depend on the default time zone.
     */
    public static void test() throws Exception {
        DataTypeUtil.parseTime("23:59:59.123");

        // The explicit +0000 offset in the input fixes the parsed Date as a single instant,
        // whatever the local zone is.
        SimpleDateFormat formatDateTime = (SimpleDateFormat) DateFormat.getInstance();
        formatDateTime.applyPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
        Date date = formatDateTime.parse("2015-09-01 23:00:00.123 +0000");


        System.out.println("Print tests");
        System.out.println("INTEGER:  " + encodeFieldDataType(23, FieldType.FieldDataType.INTEGER));
        System.out.println("DOUBLE:   " + encodeFieldDataType(23.23, FieldType.FieldDataType.DOUBLE));
        System.out.println("STRING:   " + encodeFieldDataType("hello world", FieldType.FieldDataType.CHAR));
        System.out.println("DATE:     " + encodeFieldDataType(date, FieldType.FieldDataType.DATE));
        System.out.println("TIME:     " + encodeFieldDataType(date, FieldType.FieldDataType.TIME));
        System.out.println("TIMESTAMP: " + encodeFieldDataType(date, FieldType.FieldDataType.TIMESTAMP));
        System.out.println("\r\n\r\n");

        System.out.println("Parsing tests");
        System.out.println("INTEGER:  " + decodeFieldDataType("23", FieldType.FieldDataType.INTEGER));
        System.out.println("DOUBLE:   " + decodeFieldDataType("23.23", FieldType.FieldDataType.DOUBLE));
        System.out.println("STRING:   " + decodeFieldDataType("hello world", FieldType.FieldDataType.CHAR));
        System.out.println("DATE:     " + decodeFieldDataType("2015-09-01", FieldType.FieldDataType.DATE));
        System.out.println("TIME:     " + decodeFieldDataType("00:00:00.000", FieldType.FieldDataType.TIME));
        System.out.println("TIMESTAMP: " + decodeFieldDataType("2015-08-21T16:30:21.333+03:00", FieldType.FieldDataType.TIMESTAMP));
        System.out.println("TIMESTAMP: " + decodeFieldDataType("2015-08-21T16:30:21.333Z", FieldType.FieldDataType.TIMESTAMP));
    }

    /**
     * DatatypeFactory.newInstance throws DatatypeConfigurationException if no implementation can
     * be found.
     */
    public static void test1() throws Exception {
        DatatypeFactory f = DatatypeFactory.newInstance();
        System.out.println(f);

    }

    /**
     * Runs only test1; test is never called from here.
     */
    public static void main(String[] args) throws Exception {
        test1();
    }

    /**
     * Month is Calendar's zero-based value, so 0 means January. Hour, minute, second and
     * millisecond are left from the current instant, so the result is today's UTC time of day on
     * the given date.
     */
    public static Date getUTCDate(int year, int month, int dayOfMonth) {
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return cal.getTime();
    }
}
