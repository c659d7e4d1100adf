package evlaro.bekazon.bekazon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The content server's addresses and the app's date formatting.
 */
public class Bekazon {
    /**
     * The content server, set with -Dbekazon.server; by default the replacement in stubs/ on this
     * machine.
     */
    static String server = System.getProperty("bekazon.server", "http://localhost:8080");
    /** An artist's chapters; %s is the artist id. */
    public static String chapter_url = server + "/artists/%s/chapters";
    /** Artists and chapters added after a date; %s is the url-encoded date. */
    public static String update_url = server + "/update?date=%s";

    /**
     * Without fromFormat: now, written in format. Else value read with fromFormat and written in
     * format, or null when value is null or does not parse.
     */
    public static String date(String value, String format, String fromFormat) {
        SimpleDateFormat to = new SimpleDateFormat(format, Locale.US);
        if (fromFormat == null) {
            return to.format(new Date());
        }
        if (value == null) {
            return null;
        }
        try {
            return to.format(new SimpleDateFormat(fromFormat, Locale.US).parse(value));
        } catch (ParseException e) {
            return null;
        }
    }
}
