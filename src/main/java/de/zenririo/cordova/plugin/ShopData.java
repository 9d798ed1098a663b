/*
 * Static helpers that turn ticket JSON values into the forms the shop library expects: reordered
 * station names, single tariff zone codes, and date and time strings parsed to epoch milliseconds.
 */
package de.zenririo.cordova.plugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShopData {

    /* GET BACKEND CONFIG */
    public static String[] getBackendConfig() {
        String[] config = { "gvh-live", "-", "-" };
        return config;
    }

    /* FILTER-METHODEN FUER PRODUCTDATA */
    public static String getCorrectStationString(String station) {
        if(station != null && station.length() > 0) {
            try {
                // Moves the part after the last comma-space to the front, e.g. "A, B" becomes "B,
                // A"; with no comma-space, lastIndexOf gives -1, the second substring throws, and
                // the input is returned unchanged.
                station = station.substring(station.lastIndexOf(", ") + 2) + ", " + station.substring(0, station.lastIndexOf(", "));
            } catch (Exception e) {
            }
            return station;
        } else {
            return "";
        }
    }

    public static String getCorrectZoneString(String zone) {
        if(zone != null && zone.length() > 0) {
            // Pairs are checked before single letters in a fixed order, so input containing H, U
            // and R returns HR, and input with none of these letters returns null.
            if(zone.contains("H") && zone.contains("R")) {
                return "HR";
            }
            if(zone.contains("H") && zone.contains("U")) {
                return "HU";
            }
            if(zone.contains("U") && zone.contains("R")) {
                return "UR";
            }
            if(zone.contains("H")) {
                return "H";
            }
            if(zone.contains("R")) {
                return "R";
            }
            if(zone.contains("U")) {
                return "U";
            }
            return null;
        } else {
            return null;
        }
    }
    public static Boolean isDateToday(String date) {
        // Compares yyyy-MM-dd text for today in the default time zone, so the argument must use
        // exactly that format to match.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateNow = formatter.format(Calendar.getInstance().getTime());

        if(dateNow.equals(date)) {
            return true;
        } else {
            return false;
        }
    }

    public static long parseDate(String date, String time) {
        if(date != null && date.length() > 0 && time != null && time.length() > 0) {
            // A five-character time such as 08:30 gets :00 appended to match the pattern; missing
            // input or a parse failure returns 0, and parsing uses the default time zone.
            if (time.length() == 5) {
                time += ":00";
            }
            date = date+" "+time;

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date2 = null;
            try {
                date2 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }

            return date2.getTime();

        } else {
            return 0;
        }
    }

    public static String getCorrectDateString(String date) {
        if(date != null && date.length() > 0) {
            // Keeps the first ten characters, the yyyy-MM-dd part of a longer timestamp; input
            // shorter than ten characters throws.
            return date.substring(0, 10);
        } else {
            return null;
        }
    }

}
