/*
 * Verifies how DatabaseProvider creates, upgrades or rebuilds the app's SQLite file. open prepares
 * mTicket.db at a chosen version with hand-written statements, then opens it through the provider
 * as the app would, so the provider's create or upgrade step runs on it. tables lists the schema
 * that results. A fresh file, a version-24 file and files at other versions must all end at
 * version 50 with the same table set.
 */
package de.rendavia.mticket.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    /**
     * The names are sorted and bracketed the way a TreeSet prints itself, so this compares
     * directly with tables(db).toString().
     */
    private static final String ALL_TABLES = "[appwidget, credit, favorite, holidays, htaccess_storage, invocation, "
            + "location, log_messages, message, message_history, personal_top_seller, product, product_presets, "
            + "resource, resource_hash, semester, storage, tconnect_server, ticket, ticket_meta, ticketuser, widgetitem]";

    /** Leaves a database at this version, made by these statements, then opens it as the app does. */
    public static SQLiteDatabase open(int version, String... statements) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is a singleton. Clearing sInstance by reflection, after closing the
        // database the old instance holds, makes the next getInstance open the file anew instead
        // of reusing an earlier connection.
        java.lang.reflect.Field instance = DatabaseProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DatabaseProvider) instance.get(null)).getWritableDatabase().close();
        }
        instance.set(null, null);
        // Version 0 leaves the file alone, so the provider builds it from nothing; otherwise the
        // statements run on the file and its user_version is set to the given number.
        if (version > 0) {
            try (SQLiteDatabase db = context.openOrCreateDatabase("mTicket.db", 0, null)) {
                for (String sql : statements) {
                    db.execSQL(sql);
                }
                db.setVersion(version);
            }
        }
        return DatabaseProvider.getInstance(context).getWritableDatabase();
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> tables = new TreeSet<>();
        // android_metadata and sqlite_sequence are made by Android and by AUTOINCREMENT tables,
        // not by the schema, so they are left out.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN "
                + "('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        return tables;
    }

    @Test
    public void freshDatabaseHasEveryTable() throws Exception {
        SQLiteDatabase db = open(0);
        assertEquals(ALL_TABLES, tables(db).toString());
        assertEquals(50, db.getVersion());
    }

    @Test
    public void version24IsUpgradedInPlace() throws Exception {
        // A version-24 shape: favorite is still keyed by a numeric product id, location has no
        // backend column, and ticket_meta and product hold one row each.
        List<String> sql = new ArrayList<>(Arrays.asList(
                "CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT)",
                "CREATE TABLE favorite (favorite_id INTEGER PRIMARY KEY, backend_key TEXT, favorite_order INTEGER, "
                        + "favorite_name TEXT, favorite_product_id INTEGER, favorite_field_values TEXT, "
                        + "favorite_field_summary TEXT)",
                "INSERT INTO favorite VALUES (7, 'vgn-live', 1, 'Day ticket', 17, "
                        + "'{\"identifier\":{\"id\":17},\"fieldValues\":{\"zone\":{\"identifier\":{\"id\":18}}}}', 'A'), "
                        + "(8, 'vgn-live', 2, 'Plain', 19, NULL, 'B'), "
                        + "(9, 'vgn-live', 3, 'Count', 20, '{\"identifier\":{\"id\":20},\"fieldValues\":{\"adults\":2,\"zone\":\"A\"}}', 'C')",
                "CREATE TABLE ticket_meta (meta_id TEXT PRIMARY KEY, purchase_id TEXT, backend_key TEXT)",
                "INSERT INTO ticket_meta VALUES ('m1', 'p1', 'vgn-live')",
                "CREATE TABLE product (product_id INTEGER PRIMARY KEY, ticket_name TEXT)",
                "INSERT INTO product VALUES (17, 'Day ticket')",
                "CREATE TABLE location (id TEXT PRIMARY KEY, name TEXT)",
                "INSERT INTO location VALUES ('l1', 'Plärrer')"));
        // The remaining tables only need to exist, so each gets one untyped column. category is
        // among them but not in ALL_TABLES, so the upgrade has to remove it.
        for (String table : new String[]{"ticket", "credit", "semester", "holidays", "htaccess_storage",
                "log_messages", "resource", "resource_hash", "invocation", "product_presets", "category"}) {
            sql.add("CREATE TABLE " + table + " (_id)");
        }
        SQLiteDatabase db = open(24, sql.toArray(new String[0]));
        assertEquals(ALL_TABLES, tables(db).toString());
        // Each favorite keeps its id, name and field values unchanged, NULL included, while its
        // numeric product id reappears in favorite_product_identifier behind a fixed prefix and a
        // colon. Rows are joined with a newline.
        assertEquals("7|TICKeos:17|Day ticket|{\"identifier\":{\"id\":17},\"fieldValues\":{\"zone\":{\"identifier\":{\"id\":18}}}}\n"
                        + "8|TICKeos:19|Plain|NULL\n9|TICKeos:20|Count|{\"identifier\":{\"id\":20},\"fieldValues\":{\"adults\":2,\"zone\":\"A\"}}",
                DatabaseUtils.stringForQuery(db, "SELECT group_concat(favorite_id || '|' || favorite_product_identifier || '|' "
                        + "|| favorite_name || '|' || ifnull(favorite_field_values, 'NULL'), char(10)) FROM favorite", null));
        // The upgrade has to fill location's new backend column, keep ticket_meta's row, empty
        // product, and add a column each to ticket_meta and ticketuser.
        assertEquals("vgn-live", DatabaseUtils.stringForQuery(db, "SELECT backend FROM location", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ticket_meta"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "product"));
        assertTrue(DatabaseProvider.getTableColumns(db, "ticket_meta").contains("return_trip_validity_end"));
        assertTrue(DatabaseProvider.getTableColumns(db, "ticketuser").contains("backend_key"));
    }

    @Test
    public void oldNewerAndBrokenDatabasesAreRebuiltEmpty() throws Exception {
        // 10 is older than the upgradable 24, 51 is newer than 50, and 49 is near the current
        // version but its favorite and storage tables lack columns. Each must come back with every
        // table, an empty favorite and version 50.
        for (int version : new int[]{10, 51, 49}) {
            // The file is left fully built by the previous pass of the loop, so favorite and
            // storage are dropped before their thin versions are made.
            SQLiteDatabase db = open(version, "DROP TABLE IF EXISTS favorite", "DROP TABLE IF EXISTS storage",
                    "CREATE TABLE favorite (favorite_id INTEGER PRIMARY KEY)", "INSERT INTO favorite VALUES (1)",
                    "CREATE TABLE storage (id TEXT)");
            assertEquals("version " + version, ALL_TABLES, tables(db).toString());
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "favorite"));
            assertEquals(50, db.getVersion());
        }
    }
}
