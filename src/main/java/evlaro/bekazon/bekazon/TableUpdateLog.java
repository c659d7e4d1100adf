/*
 * Records the days on which an update check ran and reports the latest one.
 */
package evlaro.bekazon.bekazon;

import android.content.ContentValues;
import android.content.Context;

public class TableUpdateLog extends BekazonDatabase {

    public TableUpdateLog(Context context) {
        super(context);
    }

    /** Logs today, as yyyy-MM-dd, as a day with an update check. */
    public void updateLog() {
        ContentValues cv = new ContentValues();
        // With no fromFormat, Bekazon.date ignores the value and formats the current time.
        cv.put("date_checked", Bekazon.date(null, "yyyy-MM-dd", null));
        getWritableDatabase().insert("update_log", null, cv);
    }

    public String getLatestUpdateChecked() {
        // yyyy-MM-dd strings sort by day, so MAX is the latest check; it is null before the first
        // one.
        return firstValue("SELECT MAX(date_checked) FROM update_log");
    }
}
