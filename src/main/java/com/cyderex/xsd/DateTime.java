package com.cyderex.xsd;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Converts between XSD lexical date and time forms and java.sql types. Every parser also accepts a
 * plain number as epoch milliseconds.
 */
public final class DateTime
{
    private static final String XSD_DATE_FORMAT = "yyyy-MM-dd";
    private static final String XSD_TIME_FORMAT = "HH:mm:ss";
    private static final String XSD_DATETIME_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ssZZ";
    private static final String XSD_DATETIME_FORMAT_NO_TZ = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String XSD_DATETIME_FORMAT_MILLIS_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";
    private static final String XSD_DATETIME_FORMAT_MILLIS_NO_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private static final String[] DATE_TIME_FORMATS = {
        XSD_DATETIME_FORMAT_TZ, XSD_DATETIME_FORMAT_NO_TZ,
        XSD_DATETIME_FORMAT_MILLIS_TZ, XSD_DATETIME_FORMAT_MILLIS_NO_TZ};

    private DateTime()
    {
    }

    public static Date parseDate(String value) throws Exception
    {
        // Converto in Java date
        Date javaDateObject;
        try
        {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe. It is
            // lenient and uses the default time zone, so "2002-02-30" rolls over to March 2.
            SimpleDateFormat df = new SimpleDateFormat(XSD_DATE_FORMAT,
                Locale.US);
            long millis = df.parse(value).getTime();
            javaDateObject = new Date(millis);
        }
        catch (Exception e)
        {
            // Controllo se l'oggetto è un numero ed in caso valuto la data in
            // milli secondi
            // senza fuso orario.
            if (!NumberUtils.isNumber(value))
                throw e;
            // Numeric fallback: "86400000" gives one day after the epoch. Null is not a number, so
            // the original exception is rethrown.
            long millis = NumberUtils.toLong(value);
            javaDateObject = new Date(millis);
        }
        return javaDateObject;
    }

    public static String formatDate(java.util.Date date)
    {
        SimpleDateFormat df = new SimpleDateFormat(XSD_DATE_FORMAT, Locale.US);
        return df.format(date);
    }

    public static Time parseTime(String value) throws Exception
    {
        // Converto in Java time
        Time javaDateObject;
        try
        {
            // The date part comes from the epoch day, so "09:30:00" becomes 09:30 on 1970-01-01 in
            // the default time zone.
            SimpleDateFormat df = new SimpleDateFormat(XSD_TIME_FORMAT,
                Locale.US);
            long millis = df.parse(value).getTime();
            javaDateObject = new Time(millis);
        }
        catch (Exception e)
        {
            // Controllo se l'oggetto è un numero ed in caso valuto la data in
            // milli secondi
            // senza fuso orario.
            if (!NumberUtils.isNumber(value))
                throw e;
            long millis = NumberUtils.toLong(value);
            javaDateObject = new Time(millis);
        }
        return javaDateObject;
    }

    public static String formatTime(java.util.Date date)
    {
        SimpleDateFormat df = new SimpleDateFormat(XSD_TIME_FORMAT, Locale.US);
        return df.format(date);
    }

    public static Timestamp parseDatetime(String value) throws Exception
    {
        // Converto in JAVA date-time
        Timestamp javaDateObject;
        // Null passes the T check, then fails at the space check. It lands in the outer catch and
        // is rethrown there.
        try
        {
            // Controllo se ho formato 2002-05-30T09:00:00 oppure
            // 2002-05-30T09:00:00Z
            String timestampText = value;
            // Only a value with a T after the first character tries the XSD patterns. If they all
            // fail, every T becomes a space and Timestamp.valueOf gets a turn. A bare date gets
            // midnight appended first.
            if (timestampText != null && timestampText.indexOf("T") > 0)
                try
                {
                    // Provo il supporto al formato T
                    java.util.Date date = DateUtils.parseDate(timestampText, DATE_TIME_FORMATS);
                    // The patterns are tried in array order, and the first whole-string match
                    // returns here, skipping Timestamp.valueOf.
                    return new Timestamp(date.getTime());
                }
                catch (Exception e)
                {
                    // Provo il supporto al formato con spazio
                    // 2002-05-30T09:00:00 => 2002-05-30 09:00:00
                    // 2002-05-30T09:00:00Z => 2002-05-30 09:00:00Z
                    timestampText = StringUtils.replace(value, "T", " ");
                }
            // Controllo se ho formato 2002-05-30 09:00:00 oppure solo la data
            if (timestampText.indexOf(" ") == -1)
            {
            	// Sono nel formato YYYY-MM-DD:
                // devo aggiungere l'orario a zero per poterla gestire
                // come java timestamp
                timestampText += " 00:00:00.000";
            }
            // Lascio che la conversione sia gestita dal java
            javaDateObject = Timestamp.valueOf(timestampText);
        }
        catch (Exception e)
        {
            // Controllo se l'oggetto è un numero ed in caso valuto la data in
            // milli secondi
            // senza fuso orario.
            if (!NumberUtils.isNumber(value))
                throw e;
            // Numeric fallback: "0" gives the epoch instant.
            long millis = NumberUtils.toLong(value);
            javaDateObject = new Timestamp(millis);
        }
        return javaDateObject;
    }

    public static String formatDatetime(java.util.Date date)
    {
        // The default includes the zone offset.
        return formatDatetime(date, true);
    }

    public static String formatDatetime(java.util.Date date, boolean useTimeZone)
    {
        String format = "";
        // Output always carries milliseconds. With the zone it looks like
        // 2002-05-30T09:00:00.000+0200, an RFC 822 offset with no colon.
        if (useTimeZone)
            format = XSD_DATETIME_FORMAT_MILLIS_TZ;
        else
            format = XSD_DATETIME_FORMAT_MILLIS_NO_TZ;
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        return df.format(date);
    }
}
