/*
 * Tests SqliteHelper's file and statement calls. With the flag false, a path is used as an
 * ordinary file path; with it true, the name resolves in the app's database folder. The statement
 * helpers report through booleans or null.
 */
package app.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void opensQueriesAndDeletesADatabaseOutsideTheDataFolder() throws Exception {
        // Folders a and b do not exist yet, so opening must create them.
        String path = new File(tmp.getRoot(), "a/b/t.db").getPath();
        assertFalse(SqliteHelper.databaseExists(ctx, path, false));

        SQLiteDatabase db = SqliteHelper.openDatabase(ctx, path, false);
        db.execSQL("CREATE TABLE t (id INTEGER, name TEXT)");
        db.execSQL("INSERT INTO t VALUES (1, 'one'), (2, 'two')");
        // The three pieces select the row with id 2, giving exactly one row.
        Cursor c = SqliteHelper.queryTable(db, "SELECT name FROM t", " WHERE id = ", "2");
        assertTrue(c.moveToFirst());
        assertEquals("two", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        db.close();

        assertTrue(SqliteHelper.databaseExists(ctx, path, false));
        assertTrue(SqliteHelper.deleteDatabase(ctx, path, false));
        assertFalse(new File(path).exists());
    }

    @Test
    public void statementsReportWhetherTheCallersSqlRan() {
        SQLiteDatabase db = SqliteHelper.openDatabase(ctx, "in.db", true);
        db.execSQL("CREATE TABLE t (id INTEGER)");
        assertTrue(SqliteHelper.addColumn(db, "ALTER TABLE t ", "ADD COLUMN n ", "TEXT"));
        assertTrue(SqliteHelper.updateColumn(db, "UPDATE t ", "SET n = 'x'", null));
        // The table exists but is empty, and the false here follows its count of 0.
        assertFalse(SqliteHelper.tableExists(db, "SELECT count(*) FROM t"));
        // Two values fill the original id column and the added n column.
        db.execSQL("INSERT INTO t VALUES (1, 'y')");
        assertTrue(SqliteHelper.tableExists(db, "SELECT count(*) FROM t"));
        assertTrue(SqliteHelper.dropTable(db, "DROP TABLE t"));
        // The second drop fails because the table is gone, and it reports false instead of
        // throwing.
        assertFalse(SqliteHelper.dropTable(db, "DROP TABLE t"));
        // A query on the dropped table gives null.
        assertNull(SqliteHelper.queryTable(db, "SELECT * FROM t", "", null));
        db.close();
        assertTrue(SqliteHelper.deleteDatabase(ctx, "in.db", true));
        // With the flag true, the file lived in the app's database folder, and it is gone now.
        assertFalse(ctx.getDatabasePath("in.db").exists());
    }
}
