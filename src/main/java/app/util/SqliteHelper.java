/*
 * Wraps SQLiteDatabase for schema edits, queries and database-file handling, all as static calls.
 * SQL text is built by joining decoded fragments with the caller's table, column, type, set and
 * condition strings, which are inserted verbatim. Write methods print an SQLException and return
 * false. The open and query methods return null after any exception. The inData flag chooses
 * app-private storage reached through Context over a caller-given file path.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SqliteHelper {

    // Decodes an obfuscated string literal.
    private static String decodeText(String encodedText)
    {
        // Uses the same index-modulo-4 scheme as the other helpers, here with its own three XOR
        // constants.
        char[] ochar = encodedText.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < ochar.length; index++) {
            switch (index % 4) {
                case 0:
                    builder.append((char) (ochar[index] ^ 0x521ca));
                    break;
                case 1:
                    builder.append((char) (ochar[index] ^ 0x59ef283a));
                    break;
                case 2:
                    builder.append((char) (ochar[index] ^ 0xe35413cd));
                    break;
                default:
                    builder.append((char) (~ochar[index]));
            }
        }
        return builder.toString();
    }

    public static boolean addColumn(SQLiteDatabase db, String table, String column, String type) {
        boolean success = true;
        try {
            // The statement interleaves four decoded fragments with the table, column and type, in
            // that order. Only SQLException is caught; other exceptions reach the caller.
            db.execSQL(decodeText("").intern() + table + decodeText("").intern() + column + decodeText("").intern() + type + decodeText("").intern());
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static boolean dropColumn(SQLiteDatabase db, String table, String column) {
        boolean success = true;
        try {
            db.execSQL(decodeText("").intern() + table + decodeText("").intern() + column + decodeText("").intern());
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static boolean deleteDatabase(Context ctx, String dbName, boolean inData) {
        // Context.deleteDatabase also removes the database's companion files. The path branch
        // removes the main file plus one file named by adding a decoded suffix, and reports only
        // whether the main file was deleted.
        if (inData) return ctx.deleteDatabase(dbName);
        boolean deleted = new File(dbName).delete();
        new File(dbName + decodeText("").intern()).delete();
        return deleted;
    }

    public static boolean createIndex(SQLiteDatabase db, String table, String column) {
        String stmt = decodeText("").intern();
        boolean success = true;
        try {
            // With a null column, the statement ends right after the table name.
            if (column != null)
                db.execSQL(stmt + table + decodeText("").intern() + column);
            else
                db.execSQL(stmt + table);
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static boolean dropTable(SQLiteDatabase db, String table) {
        boolean success = true;
        try {
            db.execSQL(decodeText("").intern() + table);
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static boolean databaseExists(Context ctx, String dbName, boolean inData) {
        String pathname = dbName;
        if (inData) {
            // For app storage, the absolute path is built from a decoded prefix, the package name,
            // a decoded middle part and the database name.
            pathname = decodeText("").intern() + ctx.getPackageName() + decodeText("").intern() + dbName;
        }

        SQLiteDatabase db = null;
        try {
            // Opening read-only tests for existence without creating a file; a missing or
            // unreadable file throws and is reported as false.
            db = SQLiteDatabase.openDatabase(pathname, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (db != null) {
            // The handle is closed at once, since only the success of the open matters.
            db.close();
        }
        return true;
    }

    public static SQLiteDatabase openDatabase(Context ctx, String path, boolean inData) {
        try {
            if (inData) {
                // Here the path is taken relative to the app's database directory and opened with
                // MODE_PRIVATE.
                return ctx.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);
            }
            FileUtil.makeDirs(path, false);
            return SQLiteDatabase.openOrCreateDatabase(path, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Cursor queryTable(SQLiteDatabase db, String table, String columns, String conditions) {
        String stmt = decodeText("").intern();
        String stmt2 = decodeText("").intern();
        try {
            if (conditions != null) {
                // The second decoded fragment goes before the table and the first before the
                // columns. The caller owns the returned cursor and must close it.
                return db.rawQuery(stmt2 + table + stmt + columns + decodeText("").intern() + conditions, null);
            } else {
                return db.rawQuery(stmt2 + table + stmt + columns, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean tableExists(SQLiteDatabase db, String tableName)
    {
        boolean exists = false;
        try {
            Cursor cursor = db.rawQuery(decodeText("").intern() + tableName + decodeText("").intern(), null);
            if (cursor.moveToNext()) {
                // The first column of the first row is read as a count, and any positive value
                // means the table exists; any exception leaves the result false.
                int count = cursor.getInt(0);
                if (count > 0) {
                    exists = true;
                }

            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    public static boolean updateColumn(SQLiteDatabase db, String table, String sets, String conditions) {
        boolean success = true;
        String stmt = decodeText("").intern();
        String stmt2 = decodeText("").intern();
        try {
            if (conditions != null) {
                // The sets text follows the table, then an optional condition clause, in the same
                // layout as queryTable.
                db.execSQL(stmt2 + table + stmt + sets + decodeText("").intern() + conditions);
            } else {
                db.execSQL(stmt2 + table + stmt + sets);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
