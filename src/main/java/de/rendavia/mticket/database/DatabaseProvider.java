/*
 * Opens, creates and migrates the app's single SQLite database through one process-wide
 * SQLiteOpenHelper obtained from getInstance. Android calls onConfigure first, then onCreate for a
 * new file or onUpgrade/onDowngrade when the stored version differs from DATABASE_VERSION, and
 * finally onOpen. onCreate builds every table from the per-table create methods, while onUpgrade
 * runs a fall-through chain of column-adding and table-rebuilding steps from the stored version
 * onward. Most steps check the existing columns first, so they can run on a schema that already
 * has their change. A SQLException during upgrade, an old version below 24 or a downgrade drops
 * all triggers and tables and rebuilds from onCreate, losing the stored rows.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.product.ProductFieldValues;
import de.rendavia.mticket.model.identifier.ProductIdentifier;
import de.rendavia.mticket.peer.LogMessage;
import de.rendavia.mticket.peer.backendkey.Ticket;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import de.rendavia.mticket.peer.general.Holiday;
import de.rendavia.mticket.peer.general.HtaccessStorage;
import de.rendavia.mticket.peer.general.Message;
import de.rendavia.mticket.peer.general.MessageHistory;
import de.rendavia.mticket.peer.general.Semester;
import de.rendavia.mticket.peer.product.Favorite;
import de.rendavia.mticket.peer.product.PersonalTopSeller;
import de.rendavia.mticket.peer.product.Product;
import de.rendavia.mticket.peer.product.ProductPresets;
import de.rendavia.mticket.peer.storage.StorageDao;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;
import de.rendavia.mticket.backend.BackendManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides access to the persistent sqlite database on the phone
 */
public class DatabaseProvider extends SQLiteOpenHelper {

    public static final int ID_NONE = -1;

    // The database version should be increased when there are changes where an upgrade is
    // required. The next time the database is called onUpgrade() will be
    // invoked where it should be able to handle the incompatibility of both versions.
    private static final int DATABASE_VERSION = 50;
    /**
     * File name passed to SQLiteOpenHelper, which creates and opens this database in the app's
     * database directory.
     */
    private static final String DATABASE_NAME = "mTicket.db";
    private static final String TAG = DatabaseProvider.class.getSimpleName();

    /**
     * Single helper for the process, built lazily in getInstance; because close() does nothing,
     * the connection it opens stays open for the process lifetime.
     */
    private static DatabaseProvider sInstance = null;
    /**
     * Application context captured by the first getInstance call; upgrade steps read it to remove
     * SharedPreferences entries through SharedPrefsReader.
     */
    private static WeakReference<Context> sContext;

    // set whenever the database structure has been upgraded or downgraded
    private static boolean sDatabaseChanged = false;

    private static final String TABLE_NAME_FIELD = "layout_field";
    private static final String TABLE_NAME_BLOCK = "layout_block";

    /**
     * Private so that all callers share the instance from getInstance; the null CursorFactory
     * makes queries return default cursors.
     */
    private DatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads making the first call at the same time can't build two
     * helpers. Only the first call's context is used, reduced to the application context so a
     * passed Activity isn't held; later calls return the existing instance and ignore their
     * argument.
     */
    public static synchronized DatabaseProvider getInstance(Context context) {
        if (sInstance == null) {
            sContext = new WeakReference<>(context.getApplicationContext());
            sInstance = new DatabaseProvider(sContext.get());
        }
        return sInstance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        //noinspection ResultOfMethodCallIgnored
        db.needUpgrade(DATABASE_VERSION);

        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Called before the version check, so the choice here rests on the version stored in the file.
     * Example: a file at version 51 with DATABASE_VERSION 50 gets foreign keys off, so the drops
     * done by onDowngrade run without constraint checks; any other case enforces them, which the
     * cascading ticket_meta key relies on.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        if (db.getVersion() > DATABASE_VERSION) {
            db.setForeignKeyConstraintsEnabled(false);
        } else {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Builds the full current schema on an empty database; onUpgrade and onDowngrade also call it
     * after dropping everything. ticket is created before ticket_meta, whose foreign key refers to
     * ticket's purchase id and backend key pair. None of the create statements use IF NOT EXISTS,
     * so this must only run when none of these tables exist.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createTableSemester(db);
        createTableHoliday(db);
        createTableProduct(db);
        createTableFavorite(db);
        createTableTicket(db);
        createTableTicketMeta(db);
        createTableHtaccessStorage(db);
        createTableLogMessages(db);
        createTableResource(db);
        createTableLocation(db);
        createTableResourceHash(db);
        createTableInvocation(db);
        createTableTicketUser(db);
        createTableProductPresets(db);
        createTableCredit(db);
        createTableTConnectServers(db);
        createTableWidget(db);
        createTableAppWidgetItem(db);
        createTablePersonalTopSeller(db);
        createTableMessage(db);
        createTableMessageHistory(db);
        createTableStorage(db);
    }

    /**
     * Synchronized together with getWritableDatabase so only one thread at a time runs the open
     * path, which is where onCreate, onUpgrade or onDowngrade executes.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        //There is only one connection to this DB. To solve concurrently access the connection is kept open and is never closed.
    }

    /**
     * Called by SQLiteOpenHelper inside its version-change transaction when the stored version is
     * lower than DATABASE_VERSION; a version of 0 goes to onCreate instead. The flag is set first
     * so it is true even when the catch block ends up rebuilding everything.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            sDatabaseChanged = true;

            // The helper itself routes downgrades to onDowngrade, so this branch only matters when
            // onUpgrade is called directly with a higher old version.
            if (oldVersion > newVersion) {
                onDowngrade(db, oldVersion, newVersion);
                return;
            }

            // each case falls through to apply all later upgrade steps as well
            switch (oldVersion) {
                // Example: stored version 45 enters at case 45, runs the steps for 45, 46, 47 and
                // 48, stops at the break in case 48 and then creates the storage table below.
                // Stored version 49 breaks at once and only gets that table.
                case 24: {
                    upgradeTableTicketUserAddBackendKey(db);
                }
                case 25: {
                    createTableTConnectServers(db);
                }
                case 26: {
                    createTableWidget(db);
                    createTableAppWidgetItem(db);
                    upgradeTableFavoritesAddProductRefAndPath(db);
                }
                case 27: {
                    upgradeTableTicketMetaColumnMastertype(db);
                }
                case 28: {
                    upgradeTConnectServerErrorParameters(db);
                }
                case 29: {
                    // This step changes no table; it only removes a stored preference.
                    SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
                }
                case 30: {
                    upgradeTableProductAddStartingPrice(db);
                }
                case 31: {
                    upgradeTableLocationAddBackendColumn(db);
                }
                case 32: {
                    upgradeTableTicketMetaPriceVatCurrency(db);
                }
                case 33: {
                    upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(db);
                }
                case 34: {
                    createTablePersonalTopSeller(db);
                }
                case 35: {
                    upgradeTableProductAddDivergentPriceHint(db);
                    createTableMessage(db);
                    createTableMessageHistory(db);
                }
                case 36: {
                    upgradeTableProductAddExternalIdAndProcessChangeRelation(db);
                }
                case 37: {
                    upgradeTableProductAddContingentationRequired(db);
                }
                case 38: {
                    upgradeTableTicketMetaColumnDeviceIdentifier(db);
                }
                case 39: {
                    upgradeTableProductAddMasterType(db);
                }
                case 40: {
                    // addProductIdentifier recreates product, widgetitem, personal_top_seller and
                    // credit from their current definitions, so later steps adding columns to
                    // product or personal_top_seller find them present and skip their ALTERs,
                    // together with the row deletes and preference removals tied to those ALTERs.
                    addProductIdentifier(db);
                    // Rebuilds favorite from its current definition and copies the old rows, so
                    // the next-action columns of the case 46 step already exist afterwards and
                    // stay NULL for copied rows.
                    updateProductIdentifierInFavorites(db);
                }
                case 41: {
                    upgradeTableProductAddTicketDescriptionHtml(db);
                }
                case 42: {
                    upgradeTableProductAddNextAction(db);
                }
                case 43: {//removing category and category_product_relation tables
                    dropTables(db, Arrays.asList("category",
                            "category_product_relation"));
                }
                case 44: {
                    // dropTriggers uses IF EXISTS, so names missing from a given database are
                    // skipped; the last name was already dropped by
                    // updateProductIdentifierInFavorites on upgrades that passed case 40.
                    dropTriggers(db, Arrays.asList(
                            "fk_check_category_product_relation",
                            "fk_delete_category",
                            "fk_delete_category_product_relation_by_product_identifier",
                            "fk_delete_category_product_relation_by_product_id",
                            "fk_insert_category_product_relation_category",
                            "fk_insert_category_product_relation_product",
                            "fk_insert_favorite_favorite_product_id"));
                }
                case 45: {
                    updateTableBaseTicketMetaAddNextActions(db);
                }
                case 46: {
                    updateTableFavoriteAddNextAction(db);
                }
                case 47: {
                    updateTableBaseTicketMetaAddActivationAndReturnTripValidity(db);
                }
                case 48: {
                    updateTablePersonalTopSellerAddNextAction(db);
                    // Breaking here keeps control from falling into the rebuild in default.
                    break;
                }
                case 49:
                    break;
                // Reached for stored versions below 24, which have no step chain: the schema is
                // dropped and rebuilt with all data lost, and the return skips createTableStorage
                // because onCreate already made that table.
                default:
                    dropAllTriggers(db);
                    dropAllTables(db);
                    onCreate(db);
                    return;
            }

            // None of the steps above creates the storage table, so it is added after each
            // supported chain from 24 to 49; the statement has no IF NOT EXISTS.
            createTableStorage(db);

        } catch (SQLException e) {
            dropAllTriggers(db);
            dropAllTables(db);
            onCreate(db);
        }
    }

    /**
     * Upgrade step for case 47: each of the three ticket_meta columns is added only when
     * getTableColumns doesn't list it, with the same types createTableTicketMeta declares, so a
     * table already at the current definition is left untouched.
     */
    private void updateTableBaseTicketMetaAddActivationAndReturnTripValidity(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMeta.Column.ACTIVATION.columnName)) {
            String sql = "ALTER TABLE ticket_meta ADD COLUMN "
                    + TicketMeta.Column.ACTIVATION.columnName + " TEXT;";
            db.execSQL(sql);
        }

        if (!columns.contains(TicketMeta.Column.RETURN_TRIP_VALIDITY_BEGIN.columnName)) {
            String sql = "ALTER TABLE ticket_meta ADD COLUMN "
                    + TicketMeta.Column.RETURN_TRIP_VALIDITY_BEGIN.columnName + " INTEGER;";
            db.execSQL(sql);
        }

        if (!columns.contains(TicketMeta.Column.RETURN_TRIP_VALIDITY_END.columnName)) {
            String sql = "ALTER TABLE ticket_meta ADD COLUMN "
                    + TicketMeta.Column.RETURN_TRIP_VALIDITY_END.columnName + " INTEGER;";
            db.execSQL(sql);
        }
    }

    /**
     * Upgrade step for case 46: adds the two next-action TEXT columns to favorite when absent;
     * after the case 40 rebuild of favorite both already exist and nothing runs.
     */
    private void updateTableFavoriteAddNextAction(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");

        if (!columns.contains(Favorite.Column.NEXT_ACTION_TYPE.columnName)) {
            String sql = "ALTER TABLE favorite ADD COLUMN "
                    + Favorite.Column.NEXT_ACTION_TYPE.columnName + " TEXT;";
            db.execSQL(sql);
        }

        if (!columns.contains(Favorite.Column.NEXT_ACTION.columnName)) {
            String sql = "ALTER TABLE favorite ADD COLUMN "
                    + Favorite.Column.NEXT_ACTION.columnName + " TEXT;";
            db.execSQL(sql);
        }
    }

    /**
     * Upgrade step for case 48: same presence check for personal_top_seller; existing rows get
     * NULL in both new columns.
     */
    private void updateTablePersonalTopSellerAddNextAction(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "personal_top_seller");

        if (!columns.contains(PersonalTopSeller.Column.NEXT_ACTION_TYPE.columnName)) {
            String sql = "ALTER TABLE personal_top_seller ADD COLUMN "
                    + PersonalTopSeller.Column.NEXT_ACTION_TYPE.columnName + " TEXT;";
            db.execSQL(sql);
        }

        if (!columns.contains(PersonalTopSeller.Column.NEXT_ACTION.columnName)) {
            String sql = "ALTER TABLE personal_top_seller ADD COLUMN "
                    + PersonalTopSeller.Column.NEXT_ACTION.columnName + " TEXT;";
            db.execSQL(sql);
        }
    }

    /**
     * Upgrade step for case 45. LAST_TICKET_SYNC is removed only when the column was actually
     * added, so an existing column leaves that preference alone.
     */
    private void updateTableBaseTicketMetaAddNextActions(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMeta.Column.NEXT_ACTIONS.columnName)) {
            String sql = "ALTER TABLE ticket_meta ADD COLUMN "
                    + TicketMeta.Column.NEXT_ACTIONS.columnName + " TEXT;";
            db.execSQL(sql);

            SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_TICKET_SYNC);
        }
    }

    /**
     * Upgrade step for case 42. Adding the column also empties product and removes
     * LAST_MANIFEST_SYNC and PRODUCT_HASH, so no old row remains with a NULL next action. When
     * case 40 ran earlier in the same upgrade, the column already exists and none of this happens.
     */
    private static void upgradeTableProductAddNextAction(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        if (!columns.contains(Product.Column.NEXT_ACTION.columnName)) {
            String sql = "ALTER TABLE product ADD COLUMN "
                    + Product.Column.NEXT_ACTION.columnName + " TEXT;";
            db.execSQL(sql);

            db.execSQL("DELETE FROM product");
            SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
            SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        }
    }

    /**
     * Used for a stored version newer than DATABASE_VERSION and from onUpgrade's downgrade branch.
     * No data is migrated: triggers are dropped first, then tables, then onCreate builds the
     * current schema, with foreign keys already disabled by onConfigure for this case.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        sDatabaseChanged = true;
        dropAllTriggers(db);
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * Reports whether this process has run onUpgrade or onDowngrade; nothing in this class resets
     * the static flag, so once true it stays true until the process ends. onCreate alone doesn't
     * set it, so a brand-new database reports false.
     */
    public static boolean hasDatabaseStructureChanged() {
        return sDatabaseChanged;
    }

    /**
     * Lists user tables from sqlite_master for dropAllTables. android_metadata is kept by Android
     * and sqlite_sequence by SQLite for AUTOINCREMENT tables such as ticketuser; both are taken
     * off the list, and SQLite refuses to drop sqlite_sequence anyway. The list is reversed so
     * drops run from the last catalog entry back to the first.
     */
    private static List<String> getTableNames(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            tables.remove("android_metadata");
            tables.remove("sqlite_sequence");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Collections.reverse(tables);

        return tables;
    }

    /**
     * Lists every trigger in the database for dropAllTriggers; the cursor is closed in finally
     * even if reading fails.
     */
    private static List<String> getTriggerNames(SQLiteDatabase db) {
        List<String> triggers = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='trigger'", null);
            while (cursor.moveToNext()) {
                triggers.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return triggers;
    }

    public static List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return columns;
    }

    /**
     * Drops every user table listed in the catalog; both callers run dropAllTriggers before this.
     */
    private static void dropAllTables(SQLiteDatabase db) {
        dropTables(db, getTableNames(db));
    }

    /**
     * IF EXISTS turns a name that is already gone into a no-op, so the case 43 step also passes on
     * databases without those tables.
     */
    private static void dropTables(SQLiteDatabase db, List<String> tables) {
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    private static void dropAllTriggers(SQLiteDatabase db) {
        dropTriggers(db, getTriggerNames(db));
    }

    /**
     * Same IF EXISTS rule as dropTables: trigger names not present are skipped.
     */
    private static void dropTriggers(SQLiteDatabase db, List<String> triggerNames) {
        for (String trigger : triggerNames) {
            db.execSQL("DROP TRIGGER IF EXISTS " + trigger);
        }
    }

    /**
     * semester_id is declared INTEGER PRIMARY KEY, which in SQLite makes it an alias of the rowid,
     * so an insert without it gets the next row id.
     */
    private static void createTableSemester(SQLiteDatabase db) {
        final String createTableSemester = "CREATE TABLE semester( semester_id INTEGER PRIMARY KEY, "
                + Semester.Column.SEMESTER_TYPE.columnName + " INTEGER, "
                + Semester.Column.NAME.columnName + " VARCHAR(255), "
                + Semester.Column.BEGIN.columnName + " INTEGER, "
                + Semester.Column.END.columnName + " INTEGER);";
        db.execSQL(createTableSemester);
    }

    /**
     * A single TEXT column for the holiday data next to a rowid-alias key.
     */
    private static void createTableHoliday(SQLiteDatabase db) {
        final String createTableHolidays = "CREATE TABLE holidays( holidays_id INTEGER PRIMARY KEY, "
                + Holiday.Column.HOLIDAYS.columnName + " TEXT);";
        db.execSQL(createTableHolidays);
    }

    /**
     * Current product definition, keyed by the TEXT product identifier. onCreate and
     * addProductIdentifier both use it, so each column an upgrade step adds to product must also
     * appear here, or newly created and upgraded databases would differ.
     */
    private static void createTableProduct(SQLiteDatabase db) {
        final String createTableProduct = "CREATE TABLE product( product_identifier TEXT PRIMARY KEY, "
                + Product.Column.TICKET_NAME.columnName + " TEXT, "
                + Product.Column.TICKET_MATCHING_NAME.columnName + " TEXT, "
                + Product.Column.TICKET_DESCRIPTION.columnName + " TEXT, "
                + Product.Column.TICKET_DESCRIPTION_HTML.columnName + " TEXT, "
                + Product.Column.VU_NAME.columnName + " TEXT, "
                + Product.Column.VU_ROLE.columnName + " TEXT, "
                + Product.Column.SORT_ORDER.columnName + " INTEGER, "
                + Product.Column.VISIBLE.columnName + " INTEGER, "
                + Product.Column.SALE_DATE_FROM.columnName + " INTEGER, "
                + Product.Column.SALE_DATE_TO.columnName + " INTEGER, "
                + Product.Column.ANONYMOUS.columnName + " INTEGER, "
                + Product.Column.IS_UNSALEABLE.columnName + " INTEGER, "
                + Product.Column.INSTANTLY_VALIDITY_HINT.columnName + " TEXT, "
                + Product.Column.DIVERGENT_PRICE_HINT.columnName + " TEXT, "
                + Product.Column.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER, "
                + Product.Column.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER, "
                + Product.Column.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER, "
                + Product.Column.EXTERNAL_ID.columnName + " TEXT, "
                + Product.Column.PROCESS_CHANGE_RELATION.columnName + " TEXT, "
                + Product.Column.STORABLE_AS_FAVORITE.columnName + " INTEGER, "
                + Product.Column.NEEDS_AUTHENTICATION.columnName + " INTEGER, "
                + Product.Column.SEMESTER_TYPE.columnName + " INTEGER, "
                + Product.Column.TOP_SELLER.columnName + " INTEGER, "
                + Product.Column.TOP_SELLER_SORT_ORDER.columnName + " INTEGER, "
                + Product.Column.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT, "
                + Product.Column.STARTING_PRICE.columnName + " TEXT,"
                + Product.Column.CURRENCY.columnName + " TEXT, "
                + Product.Column.BLOCKS.columnName + " TEXT, "
                + Product.Column.NEEDS_CONTINGENTATION_REQUEST.columnName + " INTEGER, "
                + Product.Column.NEXT_ACTION.columnName + " TEXT, "
                + Product.Column.MASTER_TYPE.columnName + " TEXT"
                + ");";
        db.execSQL(createTableProduct);
    }

    /**
     * Upgrade step for case 33. The delete and the LAST_MANIFEST_SYNC removal happen only when the
     * column was added; on a product table that already has it, rows and preferences stay.
     */
    private static void upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(final SQLiteDatabase db) {
        boolean forceShopDataUpdate = false;
        List<String> columns = getTableColumns(db, "product");
        String sql = "ALTER TABLE product ADD COLUMN ";
        if (!columns.contains(Product.Column.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) {
            sql += Product.Column.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER;";
            db.execSQL(sql);
            forceShopDataUpdate = true;
        }

        if (forceShopDataUpdate) {
            db.execSQL("DELETE FROM product");
            SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Upgrade step for case 35. Unlike the other product steps, rows are deleted and
     * LAST_MANIFEST_SYNC removed before the column check, so they are cleared even when the column
     * already exists.
     */
    private void upgradeTableProductAddDivergentPriceHint(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        // the product data is dropped on this upgrade
        db.execSQL("DELETE FROM product");
        SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);

        String sql = "ALTER TABLE product ADD COLUMN ";
        if (!columns.contains(Product.Column.DIVERGENT_PRICE_HINT.columnName)) {
            sql += Product.Column.DIVERGENT_PRICE_HINT.columnName + " TEXT;";

            db.execSQL(sql);
        }
    }

    /**
     * Upgrade step for case 36: clears product, LAST_MANIFEST_SYNC and PRODUCT_HASH
     * unconditionally, then adds whichever of the two TEXT columns is missing. The StringBuilder
     * is turned into text by string concatenation, so its prefix is reused unchanged for both
     * statements.
     */
    private void upgradeTableProductAddExternalIdAndProcessChangeRelation(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        // the product data is dropped on this upgrade
        db.execSQL("DELETE FROM product");
        SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);

        StringBuilder addNewColumn = new StringBuilder();
        addNewColumn.append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(Product.Column.EXTERNAL_ID.columnName)) {
            db.execSQL(addNewColumn + Product.Column.EXTERNAL_ID.columnName + " TEXT;");
        }
        if (!columns.contains(Product.Column.PROCESS_CHANGE_RELATION.columnName)) {
            db.execSQL(addNewColumn + Product.Column.PROCESS_CHANGE_RELATION.columnName + " TEXT;");
        }
    }

    /**
     * Upgrade step for case 37: adds the INTEGER contingentation column if missing; existing rows
     * keep NULL there.
     */
    private void upgradeTableProductAddContingentationRequired(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder addNewColumn = new StringBuilder();
        addNewColumn.append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(Product.Column.NEEDS_CONTINGENTATION_REQUEST.columnName)) {
            db.execSQL(addNewColumn + Product.Column.NEEDS_CONTINGENTATION_REQUEST.columnName + " INTEGER;");
        }
    }

    /**
     * Upgrade step for case 39: adds master type as TEXT if missing, without touching existing
     * rows.
     */
    private void upgradeTableProductAddMasterType(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder addNewColumn = new StringBuilder();
        addNewColumn.append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(Product.Column.MASTER_TYPE.columnName)) {
            db.execSQL(addNewColumn + Product.Column.MASTER_TYPE.columnName + " TEXT;");
        }
    }

    /**
     * Current favorite definition, used by onCreate and by updateProductIdentifierInFavorites; the
     * product identifier column is NOT NULL, so every inserted favorite needs one.
     */
    private static void createTableFavorite(SQLiteDatabase db) {
        final String createTableFavorite = "CREATE TABLE favorite( "
                + Favorite.ID_COLUMN + " INTEGER PRIMARY KEY, "
                + Favorite.Column.BACKEND_KEY.columnName + " TEXT, "
                + Favorite.Column.FAVORITE_ORDER.columnName + " INTEGER, "
                + Favorite.Column.FAVORITE_NAME.columnName + " TEXT, "
                + Favorite.Column.FAVORITE_PRODUCT_IDENTIFIER.columnName + " TEXT NOT NULL, "
                + Favorite.Column.PRODUCT_REF.columnName + " TEXT, "
                + Favorite.Column.PRODUCT_PATH.columnName + " TEXT, "
                + Favorite.Column.FAVORITE_FIELD_VALUES.columnName + " TEXT, "
                + Favorite.Column.FAVORITE_FIELD_SUMMARY.columnName + " TEXT, "
                + Favorite.Column.NEXT_ACTION_TYPE.columnName + " TEXT, "
                + Favorite.Column.NEXT_ACTION.columnName + " TEXT "
                + ");";

        db.execSQL(createTableFavorite);
    }

    /**
     * Upgrade step for case 26: product ref and path are checked independently, so a favorite
     * table with only one of them gets just the other.
     */
    private static void upgradeTableFavoritesAddProductRefAndPath(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");

        if (!columns.contains(Favorite.Column.PRODUCT_REF.columnName)) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("ALTER TABLE favorite ADD COLUMN ")
                    .append(Favorite.Column.PRODUCT_REF.columnName).append(" TEXT;");
            db.execSQL(buffer.toString());
        }
        if (!columns.contains(Favorite.Column.PRODUCT_PATH.columnName)) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("ALTER TABLE favorite ADD COLUMN ")
                    .append(Favorite.Column.PRODUCT_PATH.columnName).append(" TEXT;");
            db.execSQL(buffer.toString());
        }
    }

    /**
     * The composite foreign key points at ticket's purchase id and backend key, which ticket
     * declares UNIQUE together, as SQLite requires of a parent key. With enforcement on, deleting
     * or re-keying a ticket row deletes or updates its meta rows through the cascades, and a meta
     * row whose pair has no ticket can't be inserted.
     */
    private static void createTableTicketMeta(SQLiteDatabase db) {
        final String createTableTicketMeta = "CREATE TABLE ticket_meta( "
                + TicketMeta.Column.META_ID.columnName + " TEXT PRIMARY KEY, "
                + TicketMeta.Column.PURCHASE_ID.columnName + " TEXT NOT NULL, "
                + TicketMeta.Column.BACKEND_KEY.columnName + " TEXT NOT NULL, "
                + TicketMeta.Column.TITLE.columnName + " TEXT, "
                + TicketMeta.Column.DESCRIPTION.columnName + " TEXT, "
                + TicketMeta.Column.ANONYMOUS.columnName + " INTEGER, "
                + TicketMeta.Column.CUSTOMER_CODE.columnName + " TEXT, "
                + TicketMeta.Column.VU_NAME.columnName + " TEXT, "
                + TicketMeta.Column.VU_ROLE.columnName + " TEXT, "
                + TicketMeta.Column.VALIDITY_BEGIN.columnName + " INTEGER, "
                + TicketMeta.Column.VALIDITY_END.columnName + " INTEGER, "
                + TicketMeta.Column.DISPLAY_VALID_END.columnName + " INTEGER, "
                + TicketMeta.Column.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, "
                + TicketMeta.Column.VALID_DATETIME_STRING.columnName + " TEXT, "
                + TicketMeta.Column.HAS_TEMPLATE.columnName + " INTEGER, "
                + TicketMeta.Column.PURCHASE_DATETIME.columnName + " INTEGER, "
                + TicketMeta.Column.DISTRIBUTION_METHOD.columnName + " TEXT, "
                + TicketMeta.Column.PARAMETERS.columnName + " TEXT, "
                + TicketMeta.Column.NEXT_ACTIONS.columnName + " TEXT, "
                + TicketMeta.Column.MASTER_TYPE.columnName + " TEXT, "
                + TicketMeta.Column.PRICE.columnName + " TEXT, "
                + TicketMeta.Column.VAT.columnName + " TEXT, "
                + TicketMeta.Column.CURRENCY.columnName + " TEXT, "
                + TicketMeta.Column.DEVICE_IDENTIFIER.columnName + " TEXT, "
                + TicketMeta.Column.ACTIVATION.columnName + " TEXT, "
                + TicketMeta.Column.RETURN_TRIP_VALIDITY_BEGIN.columnName + " INTEGER, "
                + TicketMeta.Column.RETURN_TRIP_VALIDITY_END.columnName + " INTEGER, "
                + "FOREIGN KEY (" + TicketMeta.Column.PURCHASE_ID.columnName
                + ", " + TicketMeta.Column.BACKEND_KEY.columnName + ") REFERENCES "
                + "ticket(" + Ticket.Column.PURCHASE_ID.columnName
                + ", " + Ticket.Column.BACKEND_KEY.columnName + ") ON UPDATE CASCADE ON DELETE CASCADE);";
        db.execSQL(createTableTicketMeta);
    }

    /**
     * Rows are keyed by an INTEGER PRIMARY KEY id; the port is stored as INTEGER and every other
     * field as TEXT.
     */
    private static void createTableHtaccessStorage(SQLiteDatabase db) {
        final String createTableHtaccessStorage = "CREATE TABLE htaccess_storage( "
                + HtaccessStorage.ID_COLUMN + " INTEGER PRIMARY KEY, "
                + HtaccessStorage.Column.PROTOCOL.columnName + " TEXT, "
                + HtaccessStorage.Column.PORT.columnName + " INTEGER, "
                + HtaccessStorage.Column.HOST.columnName + " TEXT, "
                + HtaccessStorage.Column.REALM.columnName + " TEXT, "
                + HtaccessStorage.Column.USERNAME.columnName + " TEXT, "
                + HtaccessStorage.Column.PASSWORD.columnName + " TEXT "
                + ");";

        db.execSQL(createTableHtaccessStorage);
    }

    /**
     * Each log row holds an INTEGER error count and retry date beside TEXT fields, keyed by an
     * INTEGER PRIMARY KEY id.
     */
    private static void createTableLogMessages(SQLiteDatabase db) {
        final String createTableLogMessages = "CREATE TABLE log_messages( " +
                LogMessage.ID_COLUMN + " INTEGER PRIMARY KEY, " +
                LogMessage.Column.BACKEND_KEY.columnName + " TEXT, " +
                LogMessage.Column.MESSAGE_CODE.columnName + " TEXT, " +
                LogMessage.Column.MESSAGE.columnName + " TEXT, " +
                LogMessage.Column.DATE.columnName + " TEXT, " +
                LogMessage.Column.PARAMS.columnName + " TEXT, " +
                LogMessage.Column.ERRORCOUNT.columnName + " INTEGER, " +
                LogMessage.Column.RETRYDATE.columnName + " INTEGER " +
                ");";

        db.execSQL(createTableLogMessages);
    }

    /**
     * UNIQUE (backend, identifier) allows one row per identifier within each backend; a second
     * plain insert for the same pair fails with a constraint error.
     */
    private static void createTableResource(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resource (backend TEXT, identifier TEXT, hash TEXT, mimetype TEXT, size INTEGER, url TEXT, UNIQUE (backend, identifier))");
    }

    /**
     * backend is the primary key, so the table holds at most one hash per backend.
     */
    private static void createTableResourceHash(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resource_hash (backend TEXT PRIMARY KEY, hash TEXT)");
    }

    /**
     * The UNIQUE pair of purchase id and backend key is what ticket_meta's foreign key references;
     * without it, writes to ticket_meta would fail with a foreign key mismatch while enforcement
     * is on.
     */
    private static void createTableTicket(SQLiteDatabase db) {
        final String createTableTicket = "CREATE TABLE ticket( "
                + Ticket.Column.TICKET_ID.columnName + " TEXT PRIMARY KEY, "
                + Ticket.Column.PURCHASE_ID.columnName + " TEXT NOT NULL, "
                + Ticket.Column.BACKEND_KEY.columnName + " TEXT NOT NULL, "
                + Ticket.Column.META.columnName + " TEXT, "
                + Ticket.Column.META_SIGNATURE.columnName + " TEXT, "
                + Ticket.Column.TEMPLATE.columnName + " TEXT, "
                + Ticket.Column.TEMPLATE_SIGNATURE.columnName + " TEXT, "
                + Ticket.Column.CERTIFICATE.columnName + " TEXT, "
                + Ticket.Column.AZTEC_CONTENT.columnName + " TEXT, "
                + "UNIQUE (" + Ticket.Column.PURCHASE_ID.columnName
                + ", " + Ticket.Column.BACKEND_KEY.columnName + ")"
                + ");";
        db.execSQL(createTableTicket);
    }

    /**
     * Keyed by the location id; on older databases the backend column is added by the case 31 step
     * instead.
     */
    private static void createTableLocation(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY, type INTEGER, name TEXT, region TEXT, complete_name TEXT, lat REAL, lon REAL, time INTEGER, backend TEXT);");
    }

    /**
     * _ID is an INTEGER PRIMARY KEY, so rows get rowid-based ids when none is given.
     */
    private static void createTableInvocation(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE invocation (_ID INTEGER PRIMARY KEY, time INTEGER, type INTEGER, kind INTEGER, method TEXT, args TEXT, result TEXT, exception TEXT)");
    }

    /**
     * AUTOINCREMENT keeps ids from being reused after deletes and makes SQLite maintain
     * sqlite_sequence, which getTableNames leaves out.
     */
    private static void createTableTicketUser(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY AUTOINCREMENT, backend_key TEXT, first_name TEXT, last_name TEXT, birthday INTEGER, icon BLOB, data TEXT)");
    }

    /**
     * Upgrade step for case 24, the oldest version with an upgrade path: adds backend_key to
     * ticketuser when absent.
     */
    private static void upgradeTableTicketUserAddBackendKey(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticketuser");

        if (!columns.contains("backend_key")) {
            StringBuilder addNewColumn = new StringBuilder();
            addNewColumn.append("ALTER TABLE ").append("ticketuser")
                    .append(" ADD COLUMN ").append("backend_key TEXT;");
            db.execSQL(addNewColumn.toString());
        }
    }

    /**
     * One cart product per preset identifier, enforced by the TEXT primary key.
     */
    private static void createTableProductPresets(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE product_presets ("
                + ProductPresets.Column.IDENTIFIER.columnName + " TEXT PRIMARY KEY, "
                + ProductPresets.Column.CART_PRODUCT.columnName + " TEXT"
                + ")");
    }

    /**
     * Emptied and recreated from this method by addProductIdentifier in the case 40 step.
     */
    private static void createTableCredit(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE credit (_ID INTEGER PRIMARY KEY, backend TEXT, product_identifier TEXT, name TEXT, credit_text TEXT, desc TEXT)");
    }

    /**
     * Most columns have no declared type, so SQLite keeps values in the type they are written
     * with. _ID is declared int rather than INTEGER, so it is not a rowid alias; UNIQUE (backend,
     * server_id) allows one row per server within a backend.
     */
    private static void createTableTConnectServers(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tconnect_server (_ID int PRIMARY KEY, backend, server_id, label, auth_uri, done_uri, request_code_param, request_error_param, request_error_desc_param, logo_ident, UNIQUE (backend, server_id))");
    }

    /**
     * Typeless columns keyed by widget_id; databases older than 27 get the table from the case 26
     * step.
     */
    private static void createTableWidget(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE appwidget (widget_id PRIMARY KEY, width, height, type)");
    }

    /**
     * Typeless columns apart from the INTEGER _ID key; addProductIdentifier empties and recreates
     * the table in the case 40 step.
     */
    private static void createTableAppWidgetItem(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE widgetitem (_ID INTEGER PRIMARY KEY, position, type, state, title, subtitle, object_identifier, price, locname, data)");
    }

    /**
     * Upgrade step for case 27: the ALTER names no type, so on upgraded databases the master type
     * column has no declared type, while createTableTicketMeta declares it TEXT.
     */
    private void upgradeTableTicketMetaColumnMastertype(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMeta.Column.MASTER_TYPE.columnName)) {
            StringBuilder addNewColumn = new StringBuilder();
            addNewColumn.append("ALTER TABLE ticket_meta")
                    .append(" ADD COLUMN ").append(TicketMeta.Column.MASTER_TYPE.columnName);

            db.execSQL(addNewColumn.toString());
        }
    }

    /**
     * Upgrade step for case 38: same pattern for the device identifier, likewise added without a
     * declared type.
     */
    private void upgradeTableTicketMetaColumnDeviceIdentifier(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMeta.Column.DEVICE_IDENTIFIER.columnName)) {
            StringBuilder addNewColumn = new StringBuilder();
            addNewColumn.append("ALTER TABLE ticket_meta")
                    .append(" ADD COLUMN ").append(TicketMeta.Column.DEVICE_IDENTIFIER.columnName);

            db.execSQL(addNewColumn.toString());
        }
    }

    /**
     * Upgrade step for case 28: only request_error_param is checked and both error columns are
     * added together, so the step treats them as present or absent as a pair.
     */
    private void upgradeTConnectServerErrorParameters(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "tconnect_server");

        if (!columns.contains("request_error_param")) {
            db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_param");
            db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_desc_param");
        }
    }

    /**
     * Upgrade step for case 30: the same pairing for starting price and currency, keyed on the
     * starting price column alone; both are added without declared types.
     */
    private void upgradeTableProductAddStartingPrice(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        if (!columns.contains(Product.Column.STARTING_PRICE.columnName)) {
            db.execSQL("ALTER TABLE product ADD COLUMN " + Product.Column.STARTING_PRICE.columnName);
            db.execSQL("ALTER TABLE product ADD COLUMN " + Product.Column.CURRENCY.columnName);
        }
    }

    /**
     * Upgrade step for case 31. After the column is added, each row with a NULL backend, which at
     * that point is every existing row, gets the key from BackendManager's current instance, so
     * old locations are assigned to the backend active during the upgrade.
     */
    private static void upgradeTableLocationAddBackendColumn(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "location");

        if (!columns.contains("backend")) {
            StringBuilder addNewColumn = new StringBuilder();
            addNewColumn.append("ALTER TABLE ").append("location")
                    .append(" ADD COLUMN ").append("backend TEXT;");
            db.execSQL(addNewColumn.toString());

            ContentValues contentValues = new ContentValues();
            contentValues.put("backend", BackendManager.getInstance().getBackendKey());
            db.update("location", contentValues, "backend ISNULL", null);
        }
    }

    /**
     * Upgrade step for case 32: price, VAT and currency are each checked and added separately, all
     * without declared types.
     */
    private void upgradeTableTicketMetaPriceVatCurrency(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMeta.Column.PRICE.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMeta.Column.PRICE.columnName);
        }
        if (!columns.contains(TicketMeta.Column.VAT.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMeta.Column.VAT.columnName);
        }
        if (!columns.contains(TicketMeta.Column.CURRENCY.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMeta.Column.CURRENCY.columnName);
        }
    }

    /**
     * Current personal top seller definition with a NOT NULL product identifier;
     * addProductIdentifier recreates the table from this method.
     */
    private static void createTablePersonalTopSeller(SQLiteDatabase db) {
        final String createTablePersonalTopSeller = "CREATE TABLE personal_top_seller( "
                + PersonalTopSeller.ID_COLUMN + " INTEGER PRIMARY KEY, "
                + PersonalTopSeller.Column.BACKEND_KEY.columnName + " TEXT, "
                + PersonalTopSeller.Column.CUSTOMER_CODE.columnName + " TEXT, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_ORDER.columnName + " INTEGER, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_NAME.columnName + " TEXT, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.columnName + " TEXT NOT NULL, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName + " TEXT, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_PARAMETERS.columnName + " TEXT, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName + " TEXT, "
                + PersonalTopSeller.Column.PERSONAL_TOP_SELLER_WEIGHT.columnName + " TEXT, "
                + PersonalTopSeller.Column.NEXT_ACTION_TYPE.columnName + " TEXT, "
                + PersonalTopSeller.Column.NEXT_ACTION.columnName + " TEXT "
                + ");";

        db.execSQL(createTablePersonalTopSeller);
    }

    /**
     * The from and to column names are wrapped in double quotes, which SQLite reads as
     * identifiers, so they parse even if they match SQL keywords; in that case any query naming
     * them needs the same quoting.
     */
    private static void createTableMessage(SQLiteDatabase db) {
        final String createTableMessage = "CREATE TABLE message (" +
                Message.Column.ID.columnName + " TEXT PRIMARY KEY, " +
                "\"" + Message.Column.FROM.columnName + "\" INTEGER, " +
                "\"" + Message.Column.TO.columnName + "\" INTEGER, " +
                Message.Column.TYPE.columnName + " TEXT, " +
                Message.Column.INTERVAL.columnName + " TEXT, " +
                Message.Column.TITLE.columnName + " TEXT, " +
                Message.Column.CONTENT.columnName + " TEXT, " +
                Message.Column.ACTIONS.columnName + " TEXT);";

        db.execSQL(createTableMessage);
    }

    /**
     * Created last by onCreate and, on each upgrade path from 24 to 49, by onUpgrade after its
     * step chain.
     */
    private void createTableStorage(SQLiteDatabase db) {
        final String createTableStorage = "CREATE TABLE storage (" +
                StorageDao.Column.ID.columnName + " TEXT PRIMARY KEY, " +
                StorageDao.Column.STORAGE_NAME.columnName + " TEXT, " +
                StorageDao.Column.STORAGE_KEY.columnName + " TEXT, " +
                StorageDao.Column.STORAGE_VALUE.columnName + " TEXT, " +
                StorageDao.Column.STORAGE_UPDATED_AT.columnName + " INTEGER " +
                ");";

        db.execSQL(createTableStorage);
    }

    /**
     * One row per message id, recording last shown and last cancelled times and sessions plus an
     * INTEGER never-show-again flag.
     */
    private static void createTableMessageHistory(SQLiteDatabase db) {
        final String createTableMessage = "CREATE TABLE message_history (" +
                MessageHistory.Column.ID.columnName + " TEXT PRIMARY KEY, " +
                MessageHistory.Column.LAST_SHOWN_DATE.columnName + " INTEGER, " +
                MessageHistory.Column.LAST_SHOWN_SESSION_ID.columnName + " TEXT, " +
                MessageHistory.Column.LAST_CANCEL_DATE.columnName + " INTEGER, " +
                MessageHistory.Column.LAST_CANCEL_SESSION_ID.columnName + " TEXT, " +
                MessageHistory.Column.NEVER_SHOW_AGAIN.columnName + " INTEGER" +
                ");";

        db.execSQL(createTableMessage);
    }

    /**
     * First half of the case 40 step. Rows are deleted before each table is dropped; the plain
     * DROP TABLE statements throw SQLException if any of the four tables is missing, which sends
     * onUpgrade to its full rebuild. The recreated tables use the current definitions, so they
     * already contain every later column.
     */
    private static void addProductIdentifier(final SQLiteDatabase db) {
        // the table data is dropped on this upgrade
        SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        db.delete("product", null, null);
        db.delete("widgetitem", null, null);
        db.delete("personal_top_seller", null, null);
        db.delete("credit", null, null);

        // drop and recreate the affected tables
        db.execSQL("DROP TABLE product");
        db.execSQL("DROP TABLE widgetitem");
        db.execSQL("DROP TABLE personal_top_seller");
        db.execSQL("DROP TABLE credit");

        createTableProduct(db);
        createTableAppWidgetItem(db);
        createTablePersonalTopSeller(db);
        createTableCredit(db);
    }

    /**
     * Second half of the case 40 step: favorite is renamed, recreated from createTableFavorite and
     * refilled row by row from favorite_old, which is dropped at the end. Each row's old integer
     * product id becomes a ProductIdentifier with two fixed prefixes, and identifiers inside the
     * stored field values JSON are rebuilt the same way.
     */
    private static void updateProductIdentifierInFavorites(final SQLiteDatabase db) {
        // drop trigger
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");

        // rename favorites table
        db.execSQL("ALTER TABLE favorite RENAME TO favorite_old");

        // create new favorites table
        createTableFavorite(db);

        // Reads the old column set, including the integer product id column that the new
        // definition no longer has; the next-action columns are not selected, so copied rows leave
        // them NULL.
        final String sqlOld = "SELECT "
                + Favorite.Column.FAVORITE_ID.columnName + ", "
                + Favorite.Column.BACKEND_KEY.columnName + ", "
                + Favorite.Column.FAVORITE_ORDER.columnName + ", "
                + Favorite.Column.FAVORITE_NAME.columnName + ", "
                + Favorite.Column.FAVORITE_PRODUCT_ID_OLD.columnName + ", "
                + Favorite.Column.PRODUCT_REF.columnName + ", "
                + Favorite.Column.PRODUCT_PATH.columnName + ", "
                + Favorite.Column.FAVORITE_FIELD_VALUES.columnName + ", "
                + Favorite.Column.FAVORITE_FIELD_SUMMARY.columnName + " "
                + "FROM favorite_old";

        Cursor cursor = db.rawQuery(sqlOld, null);

        ContentValues values = new ContentValues();

        while (cursor.moveToNext()) {
            values.clear();

            int productId = cursor.getInt(cursor.getColumnIndex(Favorite.Column.FAVORITE_PRODUCT_ID_OLD.columnName));
            // A new identifier is built per row from the old int id, and its prefixes are set
            // before getIdentifier is read when the row's values are filled in.
            ProductIdentifier productIdentifier = new ProductIdentifier(productId);
            productIdentifier.setPrefix("TICKeos");
            productIdentifier.setAlternatePrefix("tickeos");

            String fValues = cursor.getString(cursor.getColumnIndex(Favorite.Column.FAVORITE_FIELD_VALUES.columnName));
            ProductFieldValues productFieldValues = GsonProvider.getGson().fromJson(fValues, ProductFieldValues.class);
            // A favorite without field values (null column) is copied without them.
            if (null != productFieldValues) {
                // The rebuilt top-level identifier stays in productFieldValues, which is
                // serialized again for the insert below.
                productFieldValues.setIdentifier(new ProductIdentifier(productFieldValues.getIdentifier()));

                final JsonObject jsonObject = productFieldValues.getFieldValues();
                if (null != jsonObject) {
                    // Each nested object is read as ProductFieldValues and gets its identifier
                    // rewrapped too; plain values stay. setValue replaces the entry inside
                    // jsonObject in place.
                    for (Map.Entry<String, JsonElement> stringJsonElementEntry : jsonObject.entrySet()) {
                        // Arrays and primitives are not JSON objects, so they get null here and
                        // are left as they were.
                        final ProductFieldValues nestedFieldValues = !stringJsonElementEntry.getValue().isJsonObject() ? null
                                : GsonProvider.getGson().fromJson(stringJsonElementEntry.getValue(), ProductFieldValues.class);
                        if (null != nestedFieldValues) {
                            nestedFieldValues.setIdentifier(new ProductIdentifier(nestedFieldValues.getIdentifier()));
                            stringJsonElementEntry.setValue(GsonProvider.getGson().toJsonTree(nestedFieldValues, ProductFieldValues.class));
                        }
                    }
                }
                // Sets back the same object whose entries were replaced in place.
                productFieldValues.setFieldValues(jsonObject);
            }

            // The old favorite id is copied, so each row keeps its key value in the new table.
            values.put(Favorite.Column.FAVORITE_ID.columnName,
                    cursor.getInt(cursor.getColumnIndex(Favorite.Column.FAVORITE_ID.columnName)));
            values.put(Favorite.Column.BACKEND_KEY.columnName,
                    cursor.getString(cursor.getColumnIndex(Favorite.Column.BACKEND_KEY.columnName)));
            values.put(Favorite.Column.FAVORITE_ORDER.columnName,
                    cursor.getString(cursor.getColumnIndex(Favorite.Column.FAVORITE_ORDER.columnName)));
            values.put(Favorite.Column.FAVORITE_NAME.columnName,
                    cursor.getString(cursor.getColumnIndex(Favorite.Column.FAVORITE_NAME.columnName)));
            // Only the product identifier column is derived; the other columns carry the old
            // values over unchanged.
            values.put(Favorite.Column.FAVORITE_PRODUCT_IDENTIFIER.columnName,
                    productIdentifier.getIdentifier());
            values.put(Favorite.Column.PRODUCT_REF.columnName,
                    cursor.getString(cursor.getColumnIndex(Favorite.Column.PRODUCT_REF.columnName)));
            values.put(Favorite.Column.PRODUCT_PATH.columnName,
                    cursor.getString(cursor.getColumnIndex(Favorite.Column.PRODUCT_PATH.columnName)));
            // A row without field values keeps NULL; otherwise the updated object is written back
            // as JSON.
            values.put(Favorite.Column.FAVORITE_FIELD_VALUES.columnName,
                    null == productFieldValues ? null : GsonProvider.getGson().toJson(productFieldValues));
            values.put(Favorite.Column.FAVORITE_FIELD_SUMMARY.columnName,
                    cursor.getString(cursor.getColumnIndex(Favorite.Column.FAVORITE_FIELD_SUMMARY.columnName)));

            db.insert("favorite", null, values);
        }
        // All rows are copied before favorite_old is dropped, so the old data exists until the new
        // table is filled.
        cursor.close();
        db.execSQL("DROP TABLE favorite_old");
    }

    /**
     * Upgrade step for case 41: as with next action, adding the HTML description column also
     * empties product and removes LAST_MANIFEST_SYNC and PRODUCT_HASH; when the column is already
     * present, as after case 40 in the same upgrade, nothing changes.
     */
    private static void upgradeTableProductAddTicketDescriptionHtml(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        if (!columns.contains(Product.Column.TICKET_DESCRIPTION_HTML.columnName)) {
            String sql = "ALTER TABLE product ADD COLUMN "
                    + Product.Column.TICKET_DESCRIPTION_HTML.columnName + " TEXT;";
            db.execSQL(sql);

            db.execSQL("DELETE FROM product");
            SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
            SharedPrefsReader.remove(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        }
    }
}
