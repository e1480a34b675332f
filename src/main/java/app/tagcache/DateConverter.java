/*
 * Room type converter between Date and epoch-millisecond Long, passing null through unchanged in
 * both directions.
 */
package app.tagcache;

import androidx.room.TypeConverter;
import java.util.Date;

public final class DateConverter {

    @TypeConverter
    public final Date timestampToDate(Long value) {
        return value != null ? new Date(value) : null;
    }

    @TypeConverter
    public final Long dateToTimestamp(Date date) {
        return date != null ? date.getTime() : null;
    }
}
