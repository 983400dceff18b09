/*
 * Robolectric tests for the equalizer preset store: the database file and its schema on first
 * load, the move of built-in presets from string arrays into rows, id and sort numbering, swapping
 * two presets' order, and a single database instance. Most tests go through
 * ThemeManager.loadEqualizers, which refills the static ThemeManager.equalizers list from the
 * database. Each body holds ThemeManager's lock, and each reload replaces the list, so a test
 * copies the list before it changes rows.
 */
package unnamed

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import com.music.tools.equalizer.bassbooster_v2.EqualizerDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

@RunWith(RobolectricTestRunner::class)
class PresetDatabaseTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appStartBuildsTheDatabaseAndLoadEqualizersListsTheMigratedPresets() = synchronized(ThemeManager) {
        // (held so the app's own background load can't refill the list meanwhile)
        ThemeManager.loadEqualizers(app)

        // The path comes from the app context, so the check looks for the file that loadEqualizers
        // created.
        val file = app.getDatabasePath("examplesoft_equalizer_data.db")
        assertTrue(file.exists())
        // Opened read-only, apart from the app's own database code, so the checks see the file as
        // written; use closes it even when an assertion fails.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(2, db.version)
            val columns = ArrayList<String>()
            db.rawQuery("PRAGMA table_info(new_equalizer)", null).use { c ->
                while (c.moveToNext()) columns.add(c.getString(1))
            }
            // Fourteen columns in order: the id, name, icon and sort columns, then data1 to
            // data10, one per band.
            assertEquals(listOf("_ID", "name", "icon", "sort") + (1..10).map { "data$it" }, columns)
        }

        // Names 14..25 of eq5_name become presets under the old names 10..21.
        val old = app.resources.getStringArray(R.array.equalizer_old_eq_name)
        val values = app.resources.getStringArray(R.array.eq5_value)
        val presets = ThemeManager.equalizers
        // Indices 14 to 25 give 25 − 14 + 1 = 12 presets.
        assertEquals(12, presets.size)
        // Example for k = 0: the name is old[10], the type is 15, and the bands come from
        // values[14].
        for (k in presets.indices) {
            assertEquals(old[10 + k], presets[k].name)
            assertEquals(15 + k, presets[k].type) // icon after the custom icon (14)
            // Each value entry is a comma list of band levels; only the first five stored values
            // are compared with it.
            val bands = values[14 + k].split(",").map { it.trim().toInt() }
            assertEquals(bands, presets[k].values.take(5).toList())
        }
        // a second load neither migrates again nor duplicates
        ThemeManager.loadEqualizers(app)
        assertEquals(12, ThemeManager.equalizers.size)
    }

    @Test
    fun migrationPadsMissingBandsWithZeroAndNumbersIdsAfterTheHighestOne() = synchronized(ThemeManager) {
        // (the app's own first load migrates now or finds rows later, never in between)
        ThemeManager.loadEqualizers(app)
        // A user row with id 30 makes the migration number its rows after the highest id: 31 to
        // 42.
        PresetSource(app).insert(EqPreset().apply { id = 30; name = "Mine"; type = 14 })
        // A context whose resources answer like the app's, except that entry 14 of eq5_value has
        // only two bands.
        val shortBands = object : ContextWrapper(app) {
            val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getStringArray(id: Int): Array<String> {
                    val base = app.resources.getStringArray(id)
                    if (id == R.array.eq5_value) base[14] = "3,5"
                    return base
                }
            }
            override fun getResources(): Resources = res
        }

        // Called directly, it adds the twelve presets after id 30, even though the earlier load
        // ran.
        LegacyPresetMigration(shortBands).migrateLegacyPresets(shortBands)

        // Keeping only ids from 30 up leaves the inserted row and the rows this migration added.
        val rows = PresetSource(app).queryAll(5).filter { it.id >= 30 }.associateBy { it.id }
        // 1 inserted row + 12 migrated rows = ids 30 to 42, with no gaps and no extras.
        assertEquals((30..42).toSet(), rows.keys)
        // Row 31 holds the first migrated preset, the shortened entry 14; its missing three bands
        // are filled with 0.
        assertArrayEquals(intArrayOf(3, 5, 0, 0, 0), rows.getValue(31).values)
        assertEquals(15, rows.getValue(31).position)
        // For the last row, the sort order equals its id: 42.
        assertEquals(42, rows.getValue(42).sortOrder)
    }

    @Test
    fun swapPresetIndexKeepsBothRowsAndSwapsTheirOrder() = synchronized(ThemeManager) {
        ThemeManager.loadEqualizers(app)
        // Copied, because the reload below replaces the contents of ThemeManager.equalizers.
        val before = ThemeManager.equalizers.toList()
        val a = before[0]
        val b = before[1]
        // The store is built on a plain created Activity, not on MainActivity.
        val store = SqliteEqPresetStore(Robolectric.buildActivity(Activity::class.java).create().get())

        // Each id gets the other's index: a moves to b's place and b to a's; the call must report
        // success.
        assertTrue(store.swapPresetIndex(a.id, b.index, b.id, a.index))

        ThemeManager.loadEqualizers(app)
        val after = ThemeManager.equalizers
        // The same ids before and after: the swap neither loses nor duplicates a row.
        assertEquals(before.map { it.id }.sorted(), after.map { it.id }.sorted())
        // After the reload, b comes first and a second, so the list follows the swapped indices.
        assertEquals(listOf(b.id, a.id), after.take(2).map { it.id })
        // Only the position moves: a keeps its name and band values.
        assertEquals(a.name, after[1].name)
        assertArrayEquals(a.values, after[1].values)
    }

    @Test
    fun ensureDatabaseBuildsOnlyOnce() = synchronized(ThemeManager) {
        // Clears EqualizerDb's private static "instance" field by reflection (a null receiver,
        // because the field is static), so the first ensureDatabase below builds anew; renaming
        // that field breaks the test.
        EqualizerDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

        EqualizerDatabase.ensureDatabase()
        val built = EqualizerDb.getInstance()
        EqualizerDatabase.ensureDatabase()

        // The second ensureDatabase call must keep the first instance.
        assertSame(built, EqualizerDb.getInstance())
        assertEquals("examplesoft_equalizer_data.db", built.dbName)
        // The same file name and version 2 that the schema test finds on disk.
        assertEquals(2, built.dbVersion)
    }
}
