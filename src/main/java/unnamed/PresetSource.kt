/*
 * Every call opens the database through database(), which asks the EqualizerDb singleton to open
 * it. Table and column names all come from that same config, so the schema is described in one
 * place. Writes build their rows with toValues: insertAll puts a batch in one transaction, and
 * insert writes a single row. queryAll reads rows back by column index, in the order it builds the
 * column list.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * Reads and writes preset rows of the database that EqualizerDb describes.
 */
class PresetSource(private val context: Context) {
    val config: EqualizerDb
        get() = EqualizerDb.getInstance()

    fun database(): SQLiteDatabase = config.open(context)

    /**
     * Only an exact count of zero rows makes the table empty, which is what PresetMigration checks
     * before it fills it.
     */
    fun isEmpty(): Boolean = DatabaseUtils.queryNumEntries(database(), config.queryTableName) == 0L

    /** The highest row id, 0 for an empty table. */
    fun lastId(): Int {
        val c = config
        database().rawQuery("SELECT MAX(${c.idName}) FROM ${c.queryTableName}", null).use { cursor ->
            return if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getInt(0) else 0
        }
    }

    /** Column values of a preset; the id is included only when it is set. */
    fun toValues(preset: EqPreset): ContentValues {
        val c = config
        val values = ContentValues()
        // An id of 0 or below is not written at all, so that column takes whatever the table gives
        // a row without one.
        if (preset.id > 0) values.put(c.idName, preset.id)
        values.put(c.titleName, preset.name)
        values.put(c.iconName, preset.type)
        values.put(c.sortName, preset.index)
        val bands = preset.values
        // Only as many bands as both the preset and the schema have are written. With 12 values
        // and 10 band columns the first 10 are stored; with 5 values, columns 6 to 10 are not put.
        for (i in 0 until minOf(bands.size, c.effectDataColumns.size)) {
            values.put(c.effectDataColumns[i], bands[i])
        }
        return values
    }

    /** Inserts one preset and returns its row id, or -1. */
    fun insert(preset: EqPreset): Long = database().insert(config.queryTableName, null, toValues(preset))

    fun insertAll(presets: Array<EqPreset?>) {
        val db = database()
        // While an exception is pending setTransactionSuccessful is never reached, so
        // endTransaction rolls back every row of the batch. SQLiteDatabase.insert reports an
        // ordinary failure as -1 instead of throwing, so that row is skipped and the others still
        // commit.
        db.beginTransaction()
        try {
            for (preset in presets) {
                // Null entries in the array are skipped.
                if (preset != null) db.insert(config.queryTableName, null, toValues(preset))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** All presets in sort order, each with bandCount band values. */
    fun queryAll(bandCount: Int): List<EqPreset> {
        val c = config
        // take keeps at most bandCount band columns. If the schema has fewer, every preset gets
        // fewer values than were asked for.
        val bandColumns = c.effectDataColumns.take(bandCount)
        // The cursor reads below depend on this order: 0 is the id, 1 the title, 2 the icon, 3 the
        // sort value, and band values start at 4.
        val columns = arrayOf(c.idName, c.titleName, c.iconName, c.sortName) + bandColumns
        val presets = ArrayList<EqPreset>()
        // Rows are ordered by the sort column, with ties broken by id, so presets sharing a sort
        // value still come back in a fixed order.
        database().query(c.queryTableName, columns, null, null, null, null, "${c.sortName}, ${c.idName}")
            .use { cursor ->
                while (cursor.moveToNext()) {
                    presets.add(EqPreset().apply {
                        id = cursor.getInt(0)
                        // A null title becomes an empty string.
                        name = cursor.getString(1) ?: ""
                        type = cursor.getInt(2)
                        index = cursor.getInt(3)
                        values = IntArray(bandColumns.size) { cursor.getInt(4 + it) }
                    })
                }
            }
        return presets
    }
}
