/*
 * Wraps date4j DateTime formatting and parsing so that callers get an empty string, or a fixed
 * fallback date, instead of an exception. Format patterns use date4j's tokens, and the "now" and
 * "today" helpers use the device's default time zone.
 */
package uk.co.zallalor.leadcapture.classes;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

// wrappers to simplify date handling

public class DateHelper {

    static private final String TAG = DateHelper.class.getSimpleName();

    /**
     * This is the fallback for stringToDate, and ExhibitionManager uses it as the stored timestamp
     * when no exhibition is set.
     */
    static public final String OLD_DATE         = "2000-01-01";

    static public final String DATETIME_ISO     = "YYYY-MM-DDThh:mm:ss";
    static public final String DATE_AND_TIME    = "DD/MM/YYYY hh:mm:ss";
    static public final String DATE_AND_TIME_NO_SECONDS    = "DD/MM/YYYY hh:mm";
    static public final String DATE             = "YYYY-MM-DD";

    static public String nowToISO() {
        return dateTimeToISO(DateTime.now(TimeZone.getDefault()));
    }

    static public String dateTimeToISO(DateTime d) {
        String  formatted;

        try {
            formatted = d.format(DATETIME_ISO);

        } catch (Exception e) {
            formatted = "";
        }

        return formatted;
    }

    static public String getDateToString(String format, DateTime d) {
        String  formatted;

        // A null date gives an empty string, the same result a formatting failure gives.
        if (d == null) return "";

        try {
            formatted = d.format(format);

        } catch (Exception e) {
            formatted = "";
        }

        return formatted;
    }

    static public String todayAsString() {
        String      d;

        try {
            d = DateTime.today(TimeZone.getDefault()).format(DATE);

        } catch (Exception e) {
            d = "";
        }

        return d;
    }

    static public DateTime stringToDate(String s) {
        DateTime    d;

        try {
            // If the constructor throws, OLD_DATE is used instead, so the result is never null.
            d = new DateTime(s);

        } catch (Exception e) {
            d = new DateTime(OLD_DATE);
        }

        return d;
    }

    /**
     * Counts whole days from since up to today, so the result is positive for past dates. For
     * example, a date three days ago gives 3. A null argument throws.
     */
    static public int daysSince(DateTime since) {
        return since.numDaysFrom(DateTime.today(TimeZone.getDefault()));
    }

    /**
     * Gives the date that many days before now as YYYY-MM-DD; a value of 0 gives today.
     */
    static public String getDaysAgo(int days) {
        return DateTime.now(TimeZone.getDefault()).minusDays(days).format(DATE);
    }
}
