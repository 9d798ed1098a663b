/*
 * Creates, opens and migrates the app's single SQLite database through one process-wide
 * SQLiteOpenHelper. getInstance builds the helper and stores the application context in a static
 * field, which the migration steps later pass to PreferenceUtils to remove cached sync markers. A
 * new database gets the whole current schema from onCreate. An older one goes through onUpgrade,
 * where a switch on the stored version falls through every later step up to the current one, while
 * versions without a case and any downgrade drop all tables and rebuild them. Because the create
 * helpers always write the current column set, most add-column steps first read a table's columns
 * and skip what already exists.
 */
package de.rendavia.mticket.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.dao.LogMessageTable;
import de.rendavia.mticket.dao.LogMessageTable.LogMessageColumn;
import de.rendavia.mticket.dao.general.CredentialRepository;
import de.rendavia.mticket.dao.general.CredentialRepository.CredentialColumn;
import de.rendavia.mticket.dao.general.HolidayTable.HolidayColumn;
import de.rendavia.mticket.dao.general.MessageQuery.MessageColumn;
import de.rendavia.mticket.dao.general.MessageRecordStore.MessageRecordColumn;
import de.rendavia.mticket.dao.general.SemesterTable.SemesterColumn;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.dao.FavoriteDao.FavoriteColumn;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.dao.PersonalTopSellerDao.PersonalTopSellerColumn;
import de.rendavia.mticket.dao.ManifestCleaner.ProductColumn;
import de.rendavia.mticket.dao.product.ProductPresetsDao.ProductPresetColumn;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rendavia.mticket.dao.ticket.TicketMetaDao;
import de.rendavia.mticket.dao.ticket.TicketMetaDao.TicketMetaColumn;
import de.rendavia.mticket.ticketstorage.TicketTemplateReader;
import de.rendavia.mticket.ticketstorage.TicketTemplateReader.TemplateColumn;
import de.rendavia.mticket.json.adapter.DateTypeAdapter;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Hier wird die DB erstellt
 */
public class DatabaseProvider extends SQLiteOpenHelper {
    public static final int ID_NONE = -1;

    private static final String TAG = "DatabaseProvider";
    /**
     * Name of the database file and the schema number given to SQLiteOpenHelper. When the stored
     * number is lower, the framework calls onUpgrade, and when it is higher, onDowngrade. Raising
     * it therefore means adding a case to onUpgrade and making the same schema change in onCreate.
     */
    private static final String DATABASE_NAME = "mTicket.db";
    // die current database version number
    private static final int DATABASE_VERSION = 40;

    /**
     * Names of the two legacy layout tables. They are referenced only when
     * upgradeBlocksIntoProductColumn drops them, and nothing here creates them any more.
     */
    private static final String TABLE_NAME_BLOCK = "layout_block";
    private static final String TABLE_NAME_FIELD = "layout_field";

    /**
     * Application context saved by getInstance for the static migration steps, which pass it to
     * PreferenceUtils. The constructor is private, so getInstance is the only way to obtain a
     * helper, and this field is set before any onCreate or onUpgrade can run.
     */
    private static Context sContext;
    /**
     * Set to true by onUpgrade and onDowngrade and read through hasDatabaseStructureChanged.
     * Nothing in this class resets it, so once a migration has run while the class is loaded, it
     * stays true.
     */
    private static boolean sDatabaseChanged;

    private static DatabaseProvider sInstance;


    /**
     * Private so that getInstance is the only way to build a helper. The null factory selects the
     * default cursors, and DATABASE_VERSION decides between create, upgrade and downgrade when the
     * database is first opened.
     */
    private DatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazily creates the one shared helper; the method is synchronized on the class so that
     * concurrent first calls cannot build two. Only the first call's context counts, and only its
     * application context is kept, so an Activity passed in is not held. The database itself is
     * opened later, by the first getReadableDatabase or getWritableDatabase call.
     */
    public synchronized static DatabaseProvider getInstance(Context context) {
        if (sInstance == null) {
            sContext = context.getApplicationContext();
            sInstance = new DatabaseProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Runs after the database is opened and after any onCreate, onUpgrade or onDowngrade has
     * finished. It turns on enforcement of declared foreign keys, such as ticket_meta's link to
     * ticket, for writable connections only. After a downgrade, where onConfigure had switched
     * enforcement off for the rebuild, this switches it back on.
     */
    @SuppressLint("NewApi")
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.needUpgrade(DATABASE_VERSION);
        if (!db.isReadOnly()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            } else {
                db.setForeignKeyConstraintsEnabled(true);
            }
        }
    }

    /**
     * Runs before onCreate, onUpgrade or onDowngrade, and only on API 16 and later. A stored
     * version above DATABASE_VERSION means onDowngrade is about to drop every table, so foreign
     * key checks are switched off to let the drops run in any order; otherwise they are switched
     * on. Example: a stored 41 against 40 turns them off, while a stored 37 keeps them on for the
     * upgrade steps.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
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
     * Builds the complete current schema for a new database, so none of the onUpgrade steps run
     * for it; any table or column added later must appear here as well as in an upgrade case.
     * Product and category come before favorite and category_product_relation, whose triggers
     * check rows in them. Ticket comes before ticket_meta, whose foreign key refers to ticket's
     * unique purchase id and backend key pair.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableSemester(db);
        createTableHoliday(db);
        createTableCategory(db);
        createTableProduct(db);
        createTableFavorite(db);
        createTableCategoryProductRelation(db);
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
        createTablePersonalTopSeller(db);
        createTableMessage(db);
        createTableMessageHistory(db);
    }

    /**
     * Synchronized on the shared instance so that one thread at a time opens the database and runs
     * any onCreate or onUpgrade the open causes. getWritableDatabase below is guarded the same
     * way.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Leaves the connection open. Every caller shares one helper, so a close from one of them
     * would otherwise pull the database from under the others; the database stays open for as long
     * as the instance exists.
     */
    @Override
    public synchronized void close() {
        // Ignore
    }

    /**
     * The framework calls this inside its own transaction when the stored version is lower than
     * DATABASE_VERSION. Steps are chained by fall-through, so a database at version n runs the
     * step of every case from n through 39. A stored version with no case is rebuilt from scratch
     * instead.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set before any branch, so callers see the change even when the path below ends in a full
        // rebuild.
        sDatabaseChanged = true;

        // The framework normally calls onDowngrade itself for this case; handling it here routes
        // it into the same drop-and-rebuild.
        if (oldVersion > newVersion) {
            onDowngrade(db, oldVersion, newVersion);
            return;
        }

        // Runs ahead of the switch for every stored version up to 17, including 1 to 3, which the
        // default branch rebuilds anyway. The step returns at once unless the favorite table still
        // declares a foreign key from favorite_product_id to product.product_id, so it changes
        // nothing on a table without that key.
        if (oldVersion <= 17) {
            upgradeTableFavoritesRemoveForeignKey(db);
        }

        // ACHTUNG: Die Cases werden von alt nach neu durchlaufen (fall-through).
        switch (oldVersion) {
            // Worked example: a stored version 37 enters at case 37, falls through 38 and 39, and
            // leaves at the break; a stored 4 runs every step below. Steps depend on earlier ones.
            // For example, case 15 rebuilds the resource table that case 12 creates, and case 20
            // reads the ticket_meta and ticket_template tables that case 14 creates.
            case 4:
                upgradeTableFavoriteAddColumnSummary(db);
                upgradeTableProductRemoveZoneFieldsAddAnoymous(db);
            case 5:
                upgradeTableProductRemoveFavoriteTrigger(db);
            case 6:
                upgradeTableTicketAddAztecContentAndParameters(db);
            case 7:
                upgradeTableFavoritesAddColumnOrder(db);
            case 8:
                upgradeTableProductAddIsUnsaleableAndValidityHint(db);
                // For older databases, the htaccess storage and log message tables are first
                // created here. Cases 9 and 11 then add log_messages columns that the create
                // helper already includes, so those steps find them and skip the ALTER.
                createTableHtaccessStorage(db);
                createTableLogMessages(db);
                upgradeTableTicketAddDisplayAndTemplateEnd(db);
            case 9:
                upgradeTableLogMessagesAddErrorcountAndRetryDate(db);
            case 10:
                upgradeTableFavoritesAddBackendKey(db);
                upgradeTableTicketsAddBackendKeyAnonymousCustomerCode(db);
            case 11:
                upgradeTableLogMessagesAddBackendKey(db);
            case 12:
                createTableResource(db);
            case 13:
                createTableLocation(db);
            case 14:
                // Rebuilds favorite through createTableFavorite, which declares no foreign key,
                // and moves tickets into the ticket, ticket_meta and ticket_template layout built
                // by addTicketSignature.
                upgradeTableFavoritesRemoveForeignKeyConstraints(db);
                addTicketSignature(db);
            case 15:
                upgradeTableResourceAddBackendColumn(db);
            case 16:
                createTableResourceHash(db);
            case 17:
                upgradeTableProductAddVisibleInColumns(db);
            case 18:
                upgradeTableProductAddNeedsAuthentication(db);
            case 19:
                upgradeTableProductAddColumSemesterType(db);
            case 20:
                // Case 20 stores each ticket_meta row and each ticket_template row as JSON in
                // ticket's META and TEMPLATE columns. The template table is dropped afterwards,
                // while ticket_meta stays.
                copyTableTicketMetaToTicket(db);
                deleteTableTicketTemplate(db);
                createTableInvocation(db);
            case 21:
                upgradeTableProductAddColumsTopSeller(db);
            case 22:
                createTableTicketUser(db);
            case 23:
                // From case 23 on, the product layout is kept in the BLOCKS column. The step drops
                // the two layout tables and six triggers, and it needs all of them to exist
                // because those drops have no IF EXISTS.
                upgradeBlocksIntoProductColumn(db);
                createTableCredit(db);
                createTableProductPresets(db);
            case 24:
                upgradeTableTicketUserAddBackendKey(db);
            case 25:
                createTableTConnectServers(db);
            case 26:
                createTableWidget(db);
                upgradeTableFavoritesAddProductRefAndPath(db);
            case 27:
                upgradeTableTicketMetaColumnMastertype(db);
            case 28:
                upgradeTConnectServerErrorParameters(db);
            case 29:
                // Removes LAST_MANIFEST_SYNC from preferences before the category tables change,
                // as several product steps also do after purging product rows.
                PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                upgradeTableCategoryCategoryLevel(db);
                upgradeTableCategoryRelationCategoryLevel(db);
            case 30:
                upgradeTableProductAddStartingPrice(db);
            case 31:
                upgradeTableLocationAddBackendColumn(db);
            case 32:
                upgradeTableTicketMetaPriceVatCurrency(db);
            case 33:
                upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(db);
            case 34:
                createTablePersonalTopSeller(db);
            case 35:
                upgradeTableProductAddDivergentPriceHint(db);
                createTableMessage(db);
                createTableMessageHistory(db);
            case 36:
                upgradeTableProductAddExternalIdAndProcessChangeRelation(db);
            case 37:
                upgradeTableProductAddContingentationRequired(db);
            case 38:
                upgradeTableTicketMetaColumnDeviceIdentifier(db);
            case 39:
                upgradeTableProductAddMasterType(db);
                // This break keeps the default branch from also wiping a database that has just
                // been upgraded. A step for a new version goes in a new case right before it, with
                // the break moved down.
                break;

            // Reached only for stored versions without a case, in practice 1 to 3, since a higher
            // stored version is sent to onDowngrade above. Nothing is migrated: every user table
            // is dropped together with its triggers and onCreate builds the current schema, so all
            // stored rows are lost.
            default:
                dropAllTables(db);
                onCreate(db);
        }
    }

    /**
     * Never steps a schema down. Every user table is dropped and the current schema rebuilt, so
     * all stored data is lost. On API 16 and later, onConfigure has switched foreign key checks
     * off for this case, so the drop order taken from sqlite_master does not matter.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        sDatabaseChanged = true;
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * Tells callers whether onUpgrade or onDowngrade has run since the class was loaded; there is
     * no way to reset it.
     */
    public static boolean hasDatabaseStructureChanged() {
        return sDatabaseChanged;
    }

    /**
     * Lists user tables from sqlite_master. Filtering on type='table' leaves out indexes and
     * triggers, which SQLite removes together with their table anyway.
     */
    private static List<String> getTableNames(SQLiteDatabase db) {
        List<String> tableNames = new ArrayList<>();

        Cursor tableNamesCursor = null;
        try {
            tableNamesCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            while (tableNamesCursor.moveToNext()) {
                String name = tableNamesCursor
                        .getString(tableNamesCursor.getColumnIndex("name"));

                tableNames.add(name);
            }

            // Exclude internal tables
            tableNames.remove("android_metadata");
            // sqlite_sequence is SQLite's counter table for AUTOINCREMENT keys, created here for
            // ticketuser._ID, and SQLite refuses to drop it; android_metadata is the framework's
            // locale table. Leaving both out keeps dropAllTables from failing on them or removing
            // them.
            tableNames.remove("sqlite_sequence");
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            if (tableNamesCursor != null) {
                tableNamesCursor.close();
            }
        }

        return tableNames;
    }

    public static List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

            while (cursor.moveToNext()) {
                String name = cursor
                        .getString(cursor.getColumnIndex("name"));

                columns.add(name);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }

    /**
     * Drops every user table found in sqlite_master. Triggers go with their tables, so onCreate
     * can then recreate both without name clashes.
     */
    private static void dropAllTables(SQLiteDatabase db) {
        List<String> tableNames = getTableNames(db);
        dropTables(db, tableNames);
    }

    @SuppressLint("NewApi")
    private static void dropTables(SQLiteDatabase db, List<String> tableNames) {
        for (String tableName : tableNames) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

    /**
     * semester_id is declared INTEGER PRIMARY KEY and so acts as SQLite's rowid. Begin and end are
     * stored as INTEGER values.
     */
    private static void createTableSemester(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE semester( ")
                .append("semester_id INTEGER PRIMARY KEY, ")
                .append(SemesterColumn.SEMESTER_TYPE.columnName + " INTEGER, ")
                .append(SemesterColumn.NAME.columnName + " VARCHAR(255), ")
                .append(SemesterColumn.BEGIN.columnName + " INTEGER, ")
                .append(SemesterColumn.END.columnName + " INTEGER);");
        db.execSQL(builder.toString());
    }

    /**
     * Holiday data is kept in a single TEXT column per row, beside a rowid-alias id.
     */
    private static void createTableHoliday(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE holidays( ")
                .append("holidays_id INTEGER PRIMARY KEY, ")
                .append(HolidayColumn.HOLIDAYS.columnName + " TEXT" + ");");
        db.execSQL(builder.toString());
    }

    /**
     * Created with the parent, level and depth columns, which older databases only receive at case
     * 29.
     */
    private static void createTableCategory(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category(category_id INTEGER PRIMARY KEY, category_name TEXT, category_sort INTEGER, category_parent INTEGER, category_level INTEGER, category_depth INTEGER)");

        // CATEGORY trigger definition
        StringBuilder subCatCascadeTrigger = new StringBuilder()
                .append("CREATE TRIGGER fk_check_category_product_relation ")
                .append("BEFORE DELETE ON category ")
                .append("FOR EACH ROW BEGIN ")
                .append("SELECT RAISE(ABORT, 'Foreign Key Violation') WHERE ")
                .append("(SELECT category FROM category_product_relation WHERE ")
                .append("category = OLD.category_id) IS NOT NULL; ")
                .append("END;");
        // The trigger aborts any delete of a category while a category_product_relation row still
        // names it. Categories therefore only go away through fk_delete_category once their last
        // relation row is gone. Example: deleting category 3 while it still holds product 7 raises
        // 'Foreign Key Violation'.
        db.execSQL(subCatCascadeTrigger.toString());
    }


    /**
     * The column list is the current full product schema. Older databases reach the same columns
     * through the add-column steps, so a new column needs both an entry here and a guarded step in
     * onUpgrade.
     */
    private static void createTableProduct(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE product( ")
                .append("product_id INTEGER PRIMARY KEY, ")
                .append(ProductColumn.TICKET_NAME.columnName + " TEXT, ")
                .append(ProductColumn.TICKET_MATCHING_NAME.columnName + " TEXT, ")
                .append(ProductColumn.TICKET_DESCRIPTION.columnName + " TEXT, ")
                .append(ProductColumn.TICKET_DESCRIPTION_DETAILED.columnName + " TEXT, ")
                .append(ProductColumn.VU_NAME.columnName + " TEXT, ")
                .append(ProductColumn.VU_ROLE.columnName + " TEXT, ")
                .append(ProductColumn.SORT_ORDER.columnName + " INTEGER, ")
                .append(ProductColumn.VISIBLE.columnName + " INTEGER, ")
                .append(ProductColumn.SALE_DATE_FROM.columnName + " INTEGER, ")
                .append(ProductColumn.SALE_DATE_TO.columnName + " INTEGER, ")
                .append(ProductColumn.ANONYMOUS.columnName + " INTEGER, ")
                .append(ProductColumn.IS_UNSALEABLE.columnName + " INTEGER, ")
                .append(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName + " TEXT, ")
                .append(ProductColumn.DIVERGENT_PRICE_HINT.columnName + " TEXT, ")
                .append(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER, ")
                .append(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER, ")
                .append(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER, ")
                .append(ProductColumn.EXTERNAL_ID.columnName + " TEXT, ")
                .append(ProductColumn.PROCESS_CHANGE_RELATION.columnName + " TEXT, ")
                .append(ProductColumn.STORABLE_AS_FAVORITE.columnName + " INTEGER, ")
                .append(ProductColumn.NEEDS_AUTHENTICATION.columnName + " INTEGER, ")
                .append(ProductColumn.SEMESTER_TYPE.columnName + " INTEGER, ")
                .append(ProductColumn.TOP_SELLER.columnName + " INTEGER, ")
                .append(ProductColumn.TOP_SELLER_SORT_ORDER.columnName + " INTEGER, ")
                .append(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT, ")
                .append(ProductColumn.STARTING_PRICE.columnName + " TEXT,")
                .append(ProductColumn.CURRENCY.columnName + " TEXT, ")
                .append(ProductColumn.BLOCKS.columnName + " TEXT, ")
                .append(ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName + " INTEGER, ")
                .append(ProductColumn.MASTER_TYPE.columnName + " TEXT);");

        db.execSQL(builder.toString());

        // PRODUCT trigger definition
        StringBuilder deleteCategoryTrigger = new StringBuilder()
                .append("CREATE TRIGGER fk_delete_category_product_relation_by_product_id ")
                .append("BEFORE DELETE ON product ")
                .append("FOR EACH ROW BEGIN ")
                .append("DELETE FROM category_product_relation WHERE ")
                .append("product = OLD.product_id; ")
                .append("END;");

        // Before a product row is deleted, its relation rows are removed, which in turn fires
        // fk_delete_category on category_product_relation. Worked example: product 7 sits only in
        // category 3, so deleting product 7 removes its relation row and then category 3; if
        // category 3 also holds product 8, it stays. Every DELETE FROM product in the migration
        // steps goes through this chain.
        db.execSQL(deleteCategoryTrigger.toString());
    }

    /**
     * Replaces the product table with a fresh one in the current schema instead of altering it, so
     * every later add-column step finds its column and skips. Deleting the rows before the drop
     * lets the per-row trigger clear relation rows and categories left without relations. Dropping
     * the table then removes its remaining triggers, and createTableProduct adds the current one.
     */
    private static void upgradeTableProductRemoveZoneFieldsAddAnoymous(SQLiteDatabase db) {
        // Drop FK-Trigger
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_favorite_by_product_id");

        db.execSQL("DELETE FROM product");
        db.execSQL("DROP TABLE IF EXISTS product");
        createTableProduct(db);
    }

    /**
     * Drops only the older trigger named fk_delete_favorite_by_product_id. It may already be gone
     * after case 4, so the statement uses IF EXISTS.
     */
    private static void upgradeTableProductRemoveFavoriteTrigger(SQLiteDatabase db) {
        // Drop FK-Trigger
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_favorite_by_product_id");
    }

    /**
     * Always empties product and removes LAST_MANIFEST_SYNC, then adds IS_UNSALEABLE and
     * INSTANTLY_VALIDITY_HINT only where they are absent. A database that passed case 4 already
     * has both from createTableProduct.
     */
    private static void upgradeTableProductAddIsUnsaleableAndValidityHint(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");
        db.execSQL("DELETE FROM product");
        PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);

        // sb holds only the shared "ALTER TABLE product ADD COLUMN " prefix. Each statement copies
        // it into a new builder, because appending to sb itself would carry the first column
        // definition into the second statement.
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE product ADD COLUMN ");
        if (!tableColumns.contains(ProductColumn.IS_UNSALEABLE.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.IS_UNSALEABLE.columnName + " INTEGER;").toString());
        }
        if (!tableColumns.contains(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName)) {
            new StringBuilder();
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName + " TEXT;").toString());
        }
    }

    /**
     * Adds whichever of the three columns are absent and, only when at least one was added,
     * empties product and removes LAST_MANIFEST_SYNC. Example: a table that already has all three
     * keeps its rows and the preference.
     */
    private static void upgradeTableProductAddVisibleInColumns(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");

        boolean deleteCachedProducts = false;
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE product ADD COLUMN ");
        if (!tableColumns.contains(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER;").toString());
            deleteCachedProducts = true;
        }
        if (!tableColumns.contains(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER;").toString());
            deleteCachedProducts = true;
        }
        if (!tableColumns.contains(ProductColumn.STORABLE_AS_FAVORITE.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.STORABLE_AS_FAVORITE.columnName + " INTEGER;").toString());
            deleteCachedProducts = true;
        }

        if (deleteCachedProducts) {
            db.execSQL("DELETE FROM product");
            PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * There is at most one statement here, so appending straight to sb is enough. The purge
     * follows the same rule as the case 17 step: it happens only when the column was added.
     */
    private static void upgradeTableProductAddNeedsAuthentication(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");

        boolean deleteCachedProducts = false;
        StringBuilder sb = new StringBuilder().append("ALTER TABLE product ADD COLUMN ");
        if (!tableColumns.contains(ProductColumn.NEEDS_AUTHENTICATION.columnName)) {
            db.execSQL(sb.append(ProductColumn.NEEDS_AUTHENTICATION.columnName + " INTEGER;").toString());
            deleteCachedProducts = true;
        }

        if (deleteCachedProducts) {
            db.execSQL("DELETE FROM product");
            PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * The column check and the purge are tied together, so on a product table that already has
     * SEMESTER_TYPE nothing happens at all.
     */
    private static void upgradeTableProductAddColumSemesterType(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");
        if (!tableColumns.contains(ProductColumn.SEMESTER_TYPE.columnName)) {
            String queryStart = "ALTER TABLE product ADD COLUMN ";
            String addSemesterTypeColumn = ProductColumn.SEMESTER_TYPE.columnName + " INTEGER;";
            db.execSQL(queryStart + addSemesterTypeColumn);
            // remove all products to force re-fetching them
            db.execSQL("DELETE FROM product");
            PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Same shape as the case 17 step, applied to the three top-seller columns. dirty records that
     * at least one ALTER ran and decides the purge.
     */
    private static void upgradeTableProductAddColumsTopSeller(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");
        StringBuilder sb = new StringBuilder();
        boolean dirty = false;
        sb.append("ALTER TABLE product ADD COLUMN ");
        if (!tableColumns.contains(ProductColumn.TOP_SELLER.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.TOP_SELLER.columnName + " INTEGER;").toString());
            dirty = true;
        }
        if (!tableColumns.contains(ProductColumn.TOP_SELLER_SORT_ORDER.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.TOP_SELLER_SORT_ORDER.columnName + " INTEGER;").toString());
            dirty = true;
        }
        if (!tableColumns.contains(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT;").toString());
            dirty = true;
        }
        if (dirty) {
            // remove all products and the manifest sync preference to force an update
            db.execSQL("DELETE FROM product");
            PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Adds PURCHASE_ONLY_WITH_PRODUCT_VOUCHER; the purge flag can only be set by that one column.
     */
    private static void upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");
        StringBuilder sb = new StringBuilder().append("ALTER TABLE product ADD COLUMN ");
        boolean deleteCachedProducts = false;
        if (!tableColumns.contains(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER;").toString());
            deleteCachedProducts = true;
        }
        if (deleteCachedProducts) {
            db.execSQL("DELETE FROM product");
            PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Unlike most steps, this one empties product and removes LAST_MANIFEST_SYNC whether or not
     * the column is added. The column list is read before the purge, which does not change it.
     */
    private void upgradeTableProductAddDivergentPriceHint(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        db.execSQL("DELETE FROM product");
        PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);

        StringBuilder sb = new StringBuilder().append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(ProductColumn.DIVERGENT_PRICE_HINT.columnName)) {
            db.execSQL(sb.append(ProductColumn.DIVERGENT_PRICE_HINT.columnName + " TEXT;").toString());
        }
    }

    /**
     * Purges product unconditionally and removes PRODUCT_HASH as well as LAST_MANIFEST_SYNC. It
     * then adds EXTERNAL_ID and PROCESS_CHANGE_RELATION where absent, copying the prefix builder
     * each time so the two statements stay separate.
     */
    private void upgradeTableProductAddExternalIdAndProcessChangeRelation(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        db.execSQL("DELETE FROM product");
        PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        PreferenceUtils.removePreference(sContext, MobileShopPrefKey.PRODUCT_HASH);

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(ProductColumn.EXTERNAL_ID.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.EXTERNAL_ID.columnName + " TEXT;").toString());
        }
        if (!columns.contains(ProductColumn.PROCESS_CHANGE_RELATION.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(ProductColumn.PROCESS_CHANGE_RELATION.columnName + " TEXT;").toString());
        }
    }

    /**
     * Adds NEEDS_CONTINGENTATION_REQUEST without touching stored products, so existing rows read
     * NULL in that column until they are written again.
     */
    private void upgradeTableProductAddContingentationRequired(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder sb = new StringBuilder().append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName)) {
            db.execSQL(sb.append(ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName + " INTEGER;").toString());
        }
    }

    /**
     * Adds MASTER_TYPE the same way, leaving existing rows with NULL. This is the last step,
     * reached by every stored version from 4 to 39.
     */
    private void upgradeTableProductAddMasterType(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder sb = new StringBuilder().append("ALTER TABLE product ADD COLUMN ");

        if (!columns.contains(ProductColumn.MASTER_TYPE.columnName)) {
            db.execSQL(sb.append(ProductColumn.MASTER_TYPE.columnName + " TEXT;").toString());
        }
    }

    /**
     * Favorites have no declared foreign key to product; the link is checked only on insert, by
     * the trigger created at the end. FAVORITE_PRODUCT_ID is NOT NULL, so a favorite without a
     * product id is refused.
     */
    private static void createTableFavorite(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE favorite( ")
                .append(FavoriteDao.idColumn + " INTEGER PRIMARY KEY, ")
                .append(FavoriteColumn.BACKEND_KEY.columnName + " TEXT, ")
                .append(FavoriteColumn.FAVORITE_ORDER.columnName + " INTEGER, ")
                .append(FavoriteColumn.FAVORITE_NAME.columnName + " TEXT, ")
                .append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName + " INTEGER NOT NULL, ")
                .append(FavoriteColumn.PRODUCT_REF.columnName + " TEXT, ")
                .append(FavoriteColumn.PRODUCT_PATH.columnName + " TEXT, ")
                .append(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName + " TEXT, ")
                .append(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName + " TEXT );");
        db.execSQL(builder.toString());
        createTriggerFavoriteInsert(db);
    }

    /**
     * The trigger name ends in the product-id column name, and the migration steps drop it by the
     * literal name fk_insert_favorite_favorite_product_id, so the two must agree. Each inserted
     * favorite must reference an existing product row, or the insert aborts with 'Foreign Key
     * Violation'. Updates and product deletes are not checked.
     */
    private static void createTriggerFavoriteInsert(SQLiteDatabase db) {
        // FAVORITE trigger definition
        StringBuilder favInsertTrigger = new StringBuilder()
                .append("CREATE TRIGGER fk_insert_favorite_")
                .append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName)
                .append(" BEFORE INSERT ON favorite FOR EACH ROW BEGIN ")
                .append("SELECT CASE ")
                .append("WHEN ")
                .append(" ((SELECT product_id FROM product WHERE product_id = new.")
                .append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName)
                .append(") IS NULL)")
                .append("THEN RAISE (ABORT, 'Foreign Key Violation') ")
                .append("END; ")
                .append("END;");
        db.execSQL(favInsertTrigger.toString());
    }

    /**
     * Adds the summary column only when it is absent. It is called both from case 4 and from
     * upgradeTableFavoritesRemoveForeignKey, and the check makes a second call do nothing.
     */
    private static void upgradeTableFavoriteAddColumnSummary(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "favorite");
        if (!tableColumns.contains(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)) {
            String alterQuery = "ALTER TABLE favorite ADD COLUMN "
                    + FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName
                    + " TEXT;";
            db.execSQL("" + alterQuery);
        }
    }

    /**
     * Same guard for the order column, which is likewise reached from both of those places.
     */
    private static void upgradeTableFavoritesAddColumnOrder(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "favorite");
        if (!tableColumns.contains(FavoriteColumn.FAVORITE_ORDER.columnName)) {
            String alterQuery = "ALTER TABLE favorite ADD COLUMN "
                    + FavoriteColumn.FAVORITE_ORDER.columnName
                    + " INTEGER;";
            db.execSQL("" + alterQuery);
        }
    }

    /**
     * Adds BACKEND_KEY and, in the same branch, gives every row with NULL there the backend key
     * that BackendConfig currently reports. If the column already exists, nothing is changed,
     * including NULL keys.
     */
    private static void upgradeTableFavoritesAddBackendKey(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "favorite");
        if (!tableColumns.contains(FavoriteColumn.BACKEND_KEY.columnName)) {
            StringBuilder sb = new StringBuilder()
                    .append(FavoriteColumn.BACKEND_KEY.columnName)
                    .append(" TEXT;");

            String alterQuery = "ALTER TABLE favorite ADD COLUMN " + sb.toString();
            db.execSQL(alterQuery);

            // Fill existing rows with current BackendKey
            ContentValues cv = new ContentValues();
            cv.put(FavoriteColumn.BACKEND_KEY.columnName, BackendConfig.getInstance().getBackendKey());
            db.update("favorite", cv,
                    FavoriteColumn.BACKEND_KEY.columnName + " ISNULL", null);
        }
    }

    /**
     * Rebuilds favorite by renaming it to favorite_old, creating the current table and copying the
     * rows. The trigger is dropped before the rename because SQLite keeps a trigger with its table
     * across a rename, and createTableFavorite's CREATE TRIGGER would then find the name taken.
     * PRODUCT_REF and PRODUCT_PATH are not in the copy list, so copied rows get NULL there.
     */
    private static void upgradeTableFavoritesRemoveForeignKeyConstraints(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");
        db.execSQL("ALTER TABLE favorite RENAME TO favorite_old");
        createTableFavorite(db);
        // Earlier steps empty the product table, so the insert trigger would refuse the copied
        // favorites: it is added again after the copy.
        db.execSQL("DROP TRIGGER fk_insert_favorite_favorite_product_id");

        db.execSQL(new StringBuilder()
                .append("INSERT INTO favorite ( ")
                .append(FavoriteColumn.FAVORITE_ID.columnName + ", ")
                .append(FavoriteColumn.BACKEND_KEY.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_ORDER.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_NAME.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName + ") ")
                .append("SELECT ")
                .append(FavoriteColumn.FAVORITE_ID.columnName + ", ")
                .append(FavoriteColumn.BACKEND_KEY.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_ORDER.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_NAME.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName + ", ")
                .append(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName + " ")
                .append("FROM favorite_old").toString());
        // The old table goes only after the copy, and the trigger is created again last so later
        // inserts are checked.
        db.execSQL("DROP TABLE favorite_old");
        createTriggerFavoriteInsert(db);
    }

    private static void upgradeTableFavoritesRemoveForeignKey(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");

        // FK auf "product(product_id)" vorhanden?
        boolean doChange = false;
        Cursor query = db.rawQuery("PRAGMA foreign_key_list(favorite);", null);
        int fieldIndexTable = query.getColumnIndex("table");
        int fieldIndexFrom = query.getColumnIndex("from");
        int fieldIndexTo = query.getColumnIndex("to");

        while (query.moveToNext()) {
            String tablename = query.getString(fieldIndexTable);
            String from = query.getString(fieldIndexFrom);
            String to = query.getString(fieldIndexTo);
            if ("product".equals(tablename)
                    && "favorite_product_id".equals(from)
                    && "product_id".equals(to)) {
                doChange = true;
            }
        }
        // Closed before the early return, so the cursor is released on the no-change path too.
        query.close();
        if (!doChange) {
            // FK nicht vorhanden -> nichts zu migrieren
            return;
        }

        // columns was read before any ALTER, so each check reflects the table as it was found.
        if (!columns.contains(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)) {
            upgradeTableFavoriteAddColumnSummary(db);
        }
        if (!columns.contains(FavoriteColumn.FAVORITE_ORDER.columnName)) {
            upgradeTableFavoritesAddColumnOrder(db);
        }
        if (!columns.contains(FavoriteColumn.BACKEND_KEY.columnName)) {
            upgradeTableFavoritesAddBackendKey(db);
        }

        // Backup erstellen
        db.execSQL("ALTER TABLE favorite RENAME TO favorite_temp");

        // -> Kill Fktrigger
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");
        // -> Reanlegen
        createTableFavorite(db);
        // Inhalt übertragen
        String builder = "INSERT INTO favorite "
                + "(" + FavoriteColumn.FAVORITE_ID + ", " +
                FavoriteColumn.BACKEND_KEY + ", " +
                FavoriteColumn.FAVORITE_ORDER + ", " +
                FavoriteColumn.FAVORITE_NAME + ", " +
                FavoriteColumn.FAVORITE_PRODUCT_ID + ", " +
                FavoriteColumn.FAVORITE_FIELD_VALUES + ", " +
                FavoriteColumn.FAVORITE_FIELD_SUMMARY +
                ") " +
                "SELECT " + FavoriteColumn.FAVORITE_ID + ", " +
                FavoriteColumn.BACKEND_KEY + ", " +
                FavoriteColumn.FAVORITE_ORDER + ", " +
                FavoriteColumn.FAVORITE_NAME + ", " +
                FavoriteColumn.FAVORITE_PRODUCT_ID + ", " +
                FavoriteColumn.FAVORITE_FIELD_VALUES + ", " +
                FavoriteColumn.FAVORITE_FIELD_SUMMARY +
                " FROM favorite_temp";
        // Copies every row with its id, so favorite ids stay the same across the rebuild.
        // favorite_temp is dropped only after this statement completes.
        db.execSQL(builder);
        // Backuptabelle wieder löschen
        db.execSQL("DROP TABLE favorite_temp");
    }

    /**
     * Adds PRODUCT_REF and PRODUCT_PATH independently, each as nullable TEXT; existing favorites
     * keep NULL in both.
     */
    private static void upgradeTableFavoritesAddProductRefAndPath(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "favorite");
        if (!tableColumns.contains(FavoriteColumn.PRODUCT_REF.columnName)) {
            StringBuilder query = new StringBuilder()
                    .append("ALTER TABLE ")
                    .append("favorite").append(" ")
                    .append("ADD COLUMN ")
                    .append(FavoriteColumn.PRODUCT_REF.columnName)
                    .append(" TEXT;");
            db.execSQL(query.toString());
        }
        if (!tableColumns.contains(FavoriteColumn.PRODUCT_PATH.columnName)) {
            StringBuilder query = new StringBuilder()
                    .append("ALTER TABLE ")
                    .append("favorite").append(" ")
                    .append("ADD COLUMN ")
                    .append(FavoriteColumn.PRODUCT_PATH.columnName)
                    .append(" TEXT;");
            db.execSQL(query.toString());
        }
    }

    /**
     * Relation rows join products and categories with a level. The declared foreign keys only act
     * while enforcement is on, so the two BEFORE INSERT triggers below check the same references
     * regardless. They abort with 'Foreign Key Violation' when the product or the category row is
     * absent.
     */
    private static void createTableCategoryProductRelation(SQLiteDatabase db) {
        StringBuilder tableStatementBuilder = new StringBuilder()
                .append("CREATE TABLE category_product_relation( ")
                .append("category_product_relation_id INTEGER PRIMARY KEY, ")
                .append("product INTEGER NOT NULL, ")
                .append("category INTEGER NOT NULL, ")
                .append("level INTEGER, ")
                .append(" FOREIGN KEY(product)")
                .append(" REFERENCES product(product_id), ")
                .append(" FOREIGN KEY(category)")
                .append(" REFERENCES category(category_id));");

        db.execSQL(tableStatementBuilder.toString());

        // CATEGORY_PRODUCT_RELATION trigger definition
        StringBuilder catPrInsertTrigger1 = new StringBuilder()
                .append("CREATE TRIGGER fk_insert_category_product_relation_product ")
                .append("BEFORE INSERT ON category_product_relation ")
                .append("FOR EACH ROW BEGIN SELECT CASE WHEN ")
                .append("((SELECT product_id FROM product WHERE ")
                .append("product_id = new.product) IS NULL)")
                .append("THEN RAISE (ABORT, 'Foreign Key Violation') ")
                .append("END; END;");
        db.execSQL(catPrInsertTrigger1.toString());

        StringBuilder catPrInsertTrigger2 = new StringBuilder()
                .append("CREATE TRIGGER fk_insert_category_product_relation_category ")
                .append("BEFORE INSERT ON category_product_relation ")
                .append("FOR EACH ROW BEGIN SELECT CASE WHEN ")
                .append("((SELECT category_id FROM category WHERE ")
                .append("category_id = new.category) IS NULL)")
                .append("THEN RAISE (ABORT, 'Foreign Key Violation') ")
                .append("END; END;");
        db.execSQL(catPrInsertTrigger2.toString());


        StringBuilder subCatProOnDeleteTrigger = new StringBuilder()
                .append("CREATE TRIGGER fk_delete_category ")
                .append("AFTER DELETE ON category_product_relation ")
                .append("FOR EACH ROW WHEN ")
                .append("((SELECT category FROM category_product_relation WHERE ")
                .append("category = OLD.category) IS NULL) ")
                .append("BEGIN DELETE FROM category WHERE ")
                .append("category_id = OLD.category; ")
                .append("END;");
        // This AFTER DELETE trigger runs once the relation row is gone and removes its category
        // when no other relation row names it. Deleting that category fires
        // fk_check_category_product_relation, which passes because no relation row is left.
        // Example: with relations (product 7, category 3) and (product 8, category 3), deleting
        // the first keeps category 3 and deleting the second removes it.
        db.execSQL(subCatProOnDeleteTrigger.toString());
    }

    /**
     * One metadata row per ticket, keyed by META_ID, which addTicketSignature builds as purchase
     * id, underscore, backend key. The composite foreign key points at ticket's unique purchase id
     * and backend key pair with ON UPDATE and ON DELETE CASCADE. While enforcement is on, deleting
     * a ticket therefore deletes its metadata, and changing either key value updates it.
     */
    private static void createTableTicketMeta(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder()
                .append("CREATE TABLE ticket_meta( ")
                .append(TicketMetaColumn.META_ID.columnName + " TEXT PRIMARY KEY,")
                .append(TicketMetaColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ")
                .append(TicketMetaColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, ")
                .append(TicketMetaColumn.TITLE.columnName + " TEXT, ")
                .append(TicketMetaColumn.DESCRIPTION.columnName + " TEXT, ")
                .append(TicketMetaColumn.ANONYMOUS.columnName + " INTEGER, ")
                .append(TicketMetaColumn.CUSTOMER_CODE.columnName + " TEXT, ")
                .append(TicketMetaColumn.VU_NAME.columnName + " TEXT, ")
                .append(TicketMetaColumn.VU_ROLE.columnName + " TEXT, ")
                .append(TicketMetaColumn.VALIDITY_BEGIN.columnName + " INTEGER, ")
                .append(TicketMetaColumn.VALIDITY_END.columnName + " INTEGER, ")
                .append(TicketMetaColumn.DISPLAY_VALID_END.columnName + " INTEGER, ")
                .append(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, ")
                .append(TicketMetaColumn.VALID_DATETIME_STRING.columnName + " TEXT, ")
                .append(TicketMetaColumn.HAS_TEMPLATE.columnName + " INTEGER, ")
                .append(TicketMetaColumn.PURCHASE_DATETIME.columnName + " INTEGER,")
                .append(TicketMetaColumn.DISTRIBUTION_METHOD.columnName + " TEXT, ")
                .append(TicketMetaColumn.PARAMETERS.columnName + " TEXT, ")
                .append(TicketMetaColumn.MASTER_TYPE.columnName + " TEXT, ")
                .append(TicketMetaColumn.PRICE.columnName + " TEXT, ")
                .append(TicketMetaColumn.VAT.columnName + " TEXT, ")
                .append(TicketMetaColumn.CURRENCY.columnName + " TEXT,")
                .append(TicketMetaColumn.DEVICE_IDENTIFIER.columnName + " TEXT, ")
                .append("FOREIGN KEY (" + TicketMetaColumn.PURCHASE_ID.columnName + ", ")
                .append(TicketMetaColumn.BACKEND_KEY.columnName + ") REFERENCES ")
                .append("ticket(" + TicketDao.TicketColumn.PURCHASE_ID.columnName + ", ")
                .append(TicketDao.TicketColumn.BACKEND_KEY.columnName + ") ")
                .append("ON UPDATE CASCADE ON DELETE CASCADE")
                .append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Adds the two columns to ticket without first reading its columns, so it relies on a table
     * from before version 7 having neither. A duplicate column name would make SQLite throw and
     * stop the upgrade.
     */
    private static void upgradeTableTicketAddAztecContentAndParameters(SQLiteDatabase db) {
        // Add columns for aztec content and parameters
        db.execSQL("ALTER TABLE ticket ADD COLUMN " + TicketMetaColumn.AZTEC_CONTENT.columnName + " TEXT;");
        db.execSQL("ALTER TABLE ticket ADD COLUMN " + TicketMetaColumn.PARAMETERS.columnName + " TEXT;");
    }

    /**
     * sb is rebuilt between the two statements because append changes it in place; reusing it
     * would glue both column definitions into one statement. Like the case 6 step, it adds the
     * columns without checking for them first.
     */
    private static void upgradeTableTicketAddDisplayAndTemplateEnd(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ticket ADD COLUMN ");
        db.execSQL(sb.append(TicketMetaColumn.DISPLAY_VALID_END.columnName + " INTEGER;").toString());
        sb = new StringBuilder();
        sb.append("ALTER TABLE ticket ADD COLUMN ");
        db.execSQL(sb.append(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + " TEXT;").toString());
    }

    /**
     * Adds each of the three columns to ticket only when it is absent, copying the shared prefix
     * for each statement.
     */
    private static void upgradeTableTicketsAddBackendKeyAnonymousCustomerCode(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticket");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ticket ADD COLUMN ");
        if (!tableColumns.contains(TicketMetaColumn.BACKEND_KEY.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(TicketMetaColumn.BACKEND_KEY.columnName + " TEXT;").toString());
        }
        if (!tableColumns.contains(TicketMetaColumn.ANONYMOUS.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(TicketMetaColumn.ANONYMOUS.columnName + " INTEGER;").toString());
        }
        if (!tableColumns.contains(TicketMetaColumn.CUSTOMER_CODE.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(TicketMetaColumn.CUSTOMER_CODE.columnName + " TEXT;").toString());
        }
    }

    /**
     * Only addTicketSignature creates this table, and case 20 drops it after moving its rows into
     * ticket, so onCreate never makes it. Each template belongs to one ticket through the
     * cascading foreign key on purchase id and backend key.
     */
    @Deprecated
    private static void createTableTicketTemplate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder()
                .append("CREATE TABLE ticket_template( ")
                .append(TemplateColumn.TICKET_TEMPLATE_ID.columnName + " TEXT PRIMARY KEY, ")
                .append(TemplateColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ")
                .append(TemplateColumn.BACKEND_KEY.columnName + " TEXT, ")
                .append(TemplateColumn.HEADER.columnName + " TEXT, ")
                .append(TemplateColumn.IMAGES.columnName + " TEXT, ")
                .append(TemplateColumn.STYLES.columnName + " TEXT, ")
                .append(TemplateColumn.PAGES.columnName + " TEXT, ")
                .append("FOREIGN KEY (" + TemplateColumn.PURCHASE_ID.columnName + ", ")
                .append(TemplateColumn.BACKEND_KEY.columnName + ") REFERENCES ")
                .append("ticket(" + TicketDao.TicketColumn.PURCHASE_ID.columnName + ", ")
                .append(TicketDao.TicketColumn.BACKEND_KEY.columnName + ") ")
                .append("ON UPDATE CASCADE ON DELETE CASCADE")
                .append(");");
        db.execSQL(builder.toString());
    }

    /**
     * For every template row, TicketTemplateReader builds a TicketOptions, which is serialized to
     * JSON with null fields written out. The JSON goes into the TEMPLATE column of the ticket with
     * the same purchase id and backend key. A template whose ticket does not exist updates no row.
     * The table is dropped only after the loop.
     */
    private static void deleteTableTicketTemplate(SQLiteDatabase db) {
        Cursor cursor = db.query("ticket_template", null, null, null, null, null, null);
        Gson gson = new GsonBuilder().serializeNulls().create();

        while (cursor.moveToNext()) {
            TicketOptions templ = TicketTemplateReader.readTicketTemplate(cursor);

            ContentValues values = new ContentValues();
            values.put(TicketDao.TicketColumn.TEMPLATE.columnName, gson.toJson(templ));
            db.update("ticket", values,
                    TicketDao.TicketColumn.PURCHASE_ID.columnName + " = ? AND " +
                            TicketDao.TicketColumn.BACKEND_KEY.columnName + " = ?",
                    new String[]{templ.getPurchaseId(), templ.getBackendKey()});
        }
        cursor.close();

        db.execSQL("DROP TABLE IF EXISTS ticket_template");
    }

    /**
     * Stores each ticket_meta row as JSON in ticket's META column, matched on purchase id and
     * backend key. Date fields go through DateTypeAdapter, and null fields are written out.
     * ticket_meta itself is left in place and still receives columns in cases 27, 32 and 38.
     */
    private static void copyTableTicketMetaToTicket(SQLiteDatabase db) {
        Cursor cursor = db.query("ticket_meta", null, null, null, null, null, null);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        Gson gson = gsonBuilder.create();

        while (cursor.moveToNext()) {
            BaseTicketMeta meta = TicketMetaDao.readTicketMeta(cursor);

            ContentValues values = new ContentValues();
            values.put(TicketDao.TicketColumn.META.columnName, gson.toJson(meta));
            db.update("ticket", values,
                    TicketDao.TicketColumn.PURCHASE_ID.columnName + " = ? AND " +
                            TicketDao.TicketColumn.BACKEND_KEY.columnName + " = ?",
                    new String[]{meta.getPurchaseId(), meta.getBackendKey()});
        }
        cursor.close();
    }

    /**
     * Created here for new databases and at case 8 for older ones. The id column is an INTEGER
     * PRIMARY KEY and therefore acts as SQLite's rowid.
     */
    private static void createTableHtaccessStorage(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE htaccess_storage( ")
                .append(CredentialRepository.ID_COLUMN + " INTEGER PRIMARY KEY, ")
                .append(CredentialColumn.PROTOCOL.columnName + " TEXT, ")
                .append(CredentialColumn.PORT.columnName + " INTEGER, ")
                .append(CredentialColumn.HOST.columnName + " TEXT, ")
                .append(CredentialColumn.REALM.columnName + " TEXT, ")
                .append(CredentialColumn.USERNAME.columnName + " TEXT, ")
                .append(CredentialColumn.PASSWORD.columnName + " TEXT )");
        db.execSQL(sb.append(";").toString());
    }

    /**
     * Log message rows carry an error count and a retry date; older tables received those two
     * columns at case 9 and the backend key at case 11.
     */
    private static void createTableLogMessages(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE log_messages( ")
                .append(LogMessageTable.ID_COLUMN + " INTEGER PRIMARY KEY, ")
                .append(LogMessageColumn.BACKEND_KEY.columnName + " TEXT, ")
                .append(LogMessageColumn.MESSAGE_CODE.columnName + " TEXT, ")
                .append(LogMessageColumn.MESSAGE.columnName + " TEXT, ")
                .append(LogMessageColumn.DATE.columnName + " TEXT, ")
                .append(LogMessageColumn.PARAMS.columnName + " TEXT, ")
                .append(LogMessageColumn.ERRORCOUNT.columnName + " INTEGER, ")
                .append(LogMessageColumn.RETRYDATE.columnName + " INTEGER )");
        db.execSQL(sb.append(";").toString());
    }

    /**
     * Adds the error count and the retry date separately, each only when it is absent.
     */
    private static void upgradeTableLogMessagesAddErrorcountAndRetryDate(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "log_messages");
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE log_messages ADD COLUMN ");
        if (!tableColumns.contains(LogMessageColumn.ERRORCOUNT.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(LogMessageColumn.ERRORCOUNT.columnName + " INTEGER;").toString());
        }
        if (!tableColumns.contains(LogMessageColumn.RETRYDATE.columnName)) {
            db.execSQL(new StringBuilder().append(sb).append(LogMessageColumn.RETRYDATE.columnName + " INTEGER;").toString());
        }
    }

    /**
     * Adds the backend key column if needed, then always fills NULL backend keys with the key
     * BackendConfig currently reports. This also covers rows that were written without a key after
     * the column existed.
     */
    private static void upgradeTableLogMessagesAddBackendKey(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "log_messages");
        StringBuilder sb = new StringBuilder().append("ALTER TABLE log_messages ADD COLUMN ");
        if (!tableColumns.contains(LogMessageColumn.BACKEND_KEY.columnName)) {
            db.execSQL(sb.append(LogMessageColumn.BACKEND_KEY.columnName + " TEXT;").toString());
        }

        ContentValues cv = new ContentValues();
        cv.put(LogMessageColumn.BACKEND_KEY.columnName, BackendConfig.getInstance().getBackendKey());
        db.update("log_messages", cv,
                LogMessageColumn.BACKEND_KEY.columnName + " ISNULL", null);
    }

    /**
     * Rebuilds resource to bring in the backend column and the UNIQUE (backend, identifier)
     * constraint, which SQLite's ALTER TABLE cannot add. Every copied row gets the current backend
     * key through the bound argument, replacing any value the old table held. Example: an old row
     * with identifier "a" becomes the current key paired with "a".
     */
    private static void upgradeTableResourceAddBackendColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE resource RENAME TO resource_temp");
        createTableResource(db);
        db.execSQL("INSERT INTO resource (backend, identifier, hash, mimetype, size, url) SELECT ?, identifier, hash, mimetype, size, url FROM resource_temp",
                new String[]{BackendConfig.getInstance().getBackendKey()});
        db.execSQL("DROP TABLE resource_temp");
    }

    /**
     * Entries are unique per backend and identifier together, so the same identifier can exist
     * once for each backend.
     */
    private static void createTableResource(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE resource (");
        sb.append("backend").append(" TEXT").append(", ");
        sb.append("identifier").append(" TEXT").append(", ");
        sb.append("hash").append(" TEXT").append(", ");
        sb.append("mimetype").append(" TEXT").append(", ");
        sb.append("size").append(" INTEGER").append(", ");
        sb.append("url").append(" TEXT").append(", ");
        sb.append("UNIQUE (backend, identifier)").append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Keeps one hash per backend: backend is the primary key, so a second plain insert for the
     * same backend is rejected.
     */
    private static void createTableResourceHash(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE resource_hash (");
        sb.append("backend").append(" TEXT").append(" PRIMARY KEY").append(", ");
        sb.append("hash").append(" TEXT");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * When addTicketSignature fills it, TICKET_ID holds the purchase id and backend key joined by
     * an underscore. The UNIQUE pair also serves as parent key for the foreign keys of ticket_meta
     * and ticket_template, which SQLite requires to be a primary key or unique.
     */
    private static void createTableTicket(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder()
                .append("CREATE TABLE ticket( ")
                .append(TicketDao.TicketColumn.TICKET_ID.columnName + " TEXT PRIMARY KEY, ")
                .append(TicketDao.TicketColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ")
                .append(TicketDao.TicketColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, ")
                .append(TicketDao.TicketColumn.META.columnName + " TEXT, ")
                .append(TicketDao.TicketColumn.META_SIGNATURE.columnName + " TEXT, ")
                .append(TicketDao.TicketColumn.TEMPLATE.columnName + " TEXT, ")
                .append(TicketDao.TicketColumn.TEMPLATE_SIGNATURE.columnName + " TEXT, ")
                .append(TicketDao.TicketColumn.CERTIFICATE.columnName + " TEXT, ")
                .append(TicketDao.TicketColumn.AZTEC_CONTENT.columnName + " TEXT, ")
                .append("UNIQUE (" + TicketDao.TicketColumn.PURCHASE_ID.columnName + ", ")
                .append(TicketDao.TicketColumn.BACKEND_KEY.columnName + ")")
                .append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Recreates the ticket, ticket_meta and ticket_template tables and copies the old rows into them
     *
     * @param db The database
     */
    private static void addTicketSignature(SQLiteDatabase db) {
        // Drop old triggers
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_ticket_template_by_purchase_id");
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_ticket_ticket");
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_delete_ticket");
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_insert_ticket");

        // Rename old tables
        db.execSQL("ALTER TABLE ticket RENAME TO ticket_old");
        db.execSQL("ALTER TABLE ticket_template RENAME TO ticket_template_old");

        // Create new tables
        createTableTicket(db);
        // ticket_meta and ticket_template both reference the new ticket table, so ticket is
        // created first. Renaming the old tables beforehand frees their names.
        createTableTicketMeta(db);
        createTableTicketTemplate(db);

        // Insert values from old ticket table
        ContentValues values = new ContentValues();

        // Only purchase id, backend key and Aztec content go into the new ticket row; the
        // remaining old ticket columns land in ticket_meta below.
        StringBuilder ticketQuery = new StringBuilder()
                .append("SELECT ")
                .append(TicketMetaColumn.PURCHASE_ID.columnName + ", ")
                .append(TicketMetaColumn.BACKEND_KEY.columnName + ", ")
                .append(TicketMetaColumn.AZTEC_CONTENT.columnName + " ")
                .append("FROM ticket_old");
        Cursor cursor = db.rawQuery(ticketQuery.toString(), null);

        while (cursor.moveToNext()) {
            // One ContentValues is reused by all three loops, so it is cleared per row to keep a
            // column from the previous row out of the next insert.
            values.clear();

            String purchaseId = cursor.getString(cursor.getColumnIndex(TicketMetaColumn.PURCHASE_ID.columnName));
            values.put(TicketDao.TicketColumn.PURCHASE_ID.columnName, purchaseId);

            String backendKey = cursor.getString(cursor.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName));
            // Rows stored before the backend key column existed hold NULL here, so they receive
            // the key BackendConfig reports now.
            if (backendKey == null) {
                backendKey = BackendConfig.getInstance().getBackendKey();
            }
            values.put(TicketDao.TicketColumn.BACKEND_KEY.columnName, backendKey);

            // Example: purchase id "P1" with backend key "k" gives ticket id "P1_k". The meta and
            // template ids are built the same way.
            String ticketId = purchaseId + "_" + backendKey;
            values.put(TicketDao.TicketColumn.TICKET_ID.columnName, ticketId);

            values.put(TicketDao.TicketColumn.AZTEC_CONTENT.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.AZTEC_CONTENT.columnName)));
            // SQLiteDatabase.insert reports a failure by returning -1 instead of throwing. A row
            // that breaks a constraint, such as a second row with the same purchase id and backend
            // key, is therefore left out and the loop continues.
            db.insert("ticket", null, values);
        }
        cursor.close();

        // Insert meta values from old ticket table
        StringBuilder ticketMetaQuery = new StringBuilder()
                .append("SELECT ")
                .append(TicketMetaColumn.PURCHASE_ID.columnName + ", ")
                .append(TicketMetaColumn.BACKEND_KEY.columnName + ", ")
                .append(TicketMetaColumn.TITLE.columnName + ", ")
                .append(TicketMetaColumn.DESCRIPTION.columnName + ", ")
                .append(TicketMetaColumn.ANONYMOUS.columnName + ", ")
                .append(TicketMetaColumn.CUSTOMER_CODE.columnName + ", ")
                .append(TicketMetaColumn.VU_NAME.columnName + ", ")
                .append(TicketMetaColumn.VU_ROLE.columnName + ", ")
                .append(TicketMetaColumn.VALIDITY_BEGIN.columnName + ", ")
                .append(TicketMetaColumn.VALIDITY_END.columnName + ", ")
                .append(TicketMetaColumn.DISPLAY_VALID_END.columnName + ", ")
                .append(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + ", ")
                .append(TicketMetaColumn.VALID_DATETIME_STRING.columnName + ", ")
                .append(TicketMetaColumn.HAS_TEMPLATE.columnName + ", ")
                .append(TicketMetaColumn.PURCHASE_DATETIME.columnName + ", ")
                .append(TicketMetaColumn.DISTRIBUTION_METHOD.columnName + ", ")
                .append(TicketMetaColumn.PARAMETERS.columnName + " ")
                .append("FROM ticket_old");
        cursor = db.rawQuery(ticketMetaQuery.toString(), null);

        while (cursor.moveToNext()) {
            values.clear();

            String purchaseId = cursor.getString(cursor.getColumnIndex(TicketMetaColumn.PURCHASE_ID.columnName));
            values.put(TicketMetaColumn.PURCHASE_ID.columnName, purchaseId);

            String backendKey = cursor.getString(cursor.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName));
            if (backendKey == null) {
                backendKey = BackendConfig.getInstance().getBackendKey();
            }
            values.put(TicketMetaColumn.BACKEND_KEY.columnName, backendKey);

            String metaId = purchaseId + "_" + backendKey;
            values.put(TicketMetaColumn.META_ID.columnName, metaId);

            values.put(TicketMetaColumn.TITLE.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.TITLE.columnName)));
            values.put(TicketMetaColumn.DESCRIPTION.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.DESCRIPTION.columnName)));
            values.put(TicketMetaColumn.ANONYMOUS.columnName,
                    cursor.getInt(cursor.getColumnIndex(TicketMetaColumn.ANONYMOUS.columnName)));
            values.put(TicketMetaColumn.CUSTOMER_CODE.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.CUSTOMER_CODE.columnName)));
            values.put(TicketMetaColumn.VU_NAME.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.VU_NAME.columnName)));
            values.put(TicketMetaColumn.VU_ROLE.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.VU_ROLE.columnName)));
            // VALIDITY_BEGIN, VALIDITY_END and PURCHASE_DATETIME are read with getLong, so a NULL
            // there is not kept as NULL. The two display columns below are copied only when not
            // NULL and otherwise stay NULL.
            values.put(TicketMetaColumn.VALIDITY_BEGIN.columnName,
                    cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.VALIDITY_BEGIN.columnName)));
            values.put(TicketMetaColumn.VALIDITY_END.columnName,
                    cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.VALIDITY_END.columnName)));
            if (!cursor.isNull(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_VALID_END.columnName))) {
                values.put(TicketMetaColumn.DISPLAY_VALID_END.columnName,
                        cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_VALID_END.columnName)));
            }
            if (!cursor.isNull(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName))) {
                values.put(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName,
                        cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName)));
            }
            values.put(TicketMetaColumn.VALID_DATETIME_STRING.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.VALID_DATETIME_STRING.columnName)));
            values.put(TicketMetaColumn.DISTRIBUTION_METHOD.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.DISTRIBUTION_METHOD.columnName)));
            values.put(TicketMetaColumn.PURCHASE_DATETIME.columnName,
                    cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.PURCHASE_DATETIME.columnName)));
            values.put(TicketMetaColumn.HAS_TEMPLATE.columnName,
                    cursor.getInt(cursor.getColumnIndex(TicketMetaColumn.HAS_TEMPLATE.columnName)));
            values.put(TicketMetaColumn.PARAMETERS.columnName,
                    cursor.getString(cursor.getColumnIndex(TicketMetaColumn.PARAMETERS.columnName)));
            db.insert("ticket_meta", null, values);
        }
        cursor.close();

        // Insert values from old template table
        StringBuilder ticketTemplateQuery = new StringBuilder()
                .append("SELECT ")
                .append(TemplateColumn.TICKET.columnName + ", ")
                .append(TemplateColumn.HEADER.columnName + ", ")
                .append(TemplateColumn.IMAGES.columnName + ", ")
                .append(TemplateColumn.STYLES.columnName + ", ")
                .append(TemplateColumn.PAGES.columnName + " ")
                .append("FROM ticket_template_old");
        cursor = db.rawQuery(ticketTemplateQuery.toString(), null);

        while (cursor.moveToNext()) {
            values.clear();

            // In the old template table, TICKET held the purchase id; the new row stores it as
            // PURCHASE_ID.
            String purchaseId = cursor.getString(cursor.getColumnIndex(TemplateColumn.TICKET.columnName));
            values.put(TemplateColumn.PURCHASE_ID.columnName, purchaseId);

            // Select backendKey from ticket_meta
            StringBuilder backendQuery = new StringBuilder()
                    .append("SELECT ")
                    .append(TicketMetaColumn.BACKEND_KEY.columnName + " ")
                    .append("FROM ticket_meta ")
                    .append("WHERE ")
                    .append(TicketMetaColumn.PURCHASE_ID.columnName)
                    .append(" = ?");
            String[] whereValues = new String[]{purchaseId};
            // The backend key comes from the ticket_meta rows inserted above, so the template loop
            // must run last. Each old template needs a ticket_meta row with its purchase id; if
            // several backends share that id, the first row returned decides.
            Cursor c = db.rawQuery(backendQuery.toString(), whereValues);
            c.moveToFirst();
            String backendKey = c.getString(c.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName));
            c.close();

            values.put(TemplateColumn.BACKEND_KEY.columnName, backendKey);

            // Built like the ticket and meta ids, for example "P1_k".
            String ticketTemplateId = purchaseId + "_" + backendKey;
            values.put(TemplateColumn.TICKET_TEMPLATE_ID.columnName, ticketTemplateId);

            values.put(TemplateColumn.HEADER.columnName,
                    cursor.getString(cursor.getColumnIndex(TemplateColumn.HEADER.columnName)));
            values.put(TemplateColumn.STYLES.columnName,
                    cursor.getString(cursor.getColumnIndex(TemplateColumn.STYLES.columnName)));
            values.put(TemplateColumn.IMAGES.columnName,
                    cursor.getString(cursor.getColumnIndex(TemplateColumn.IMAGES.columnName)));
            values.put(TemplateColumn.PAGES.columnName, cursor.getString(cursor.getColumnIndex(TemplateColumn.PAGES.columnName)));

            db.insert("ticket_template", null, values);
        }
        cursor.close();

        // Delete old tables
        db.execSQL("DROP TABLE ticket_template_old");
        db.execSQL("DROP TABLE ticket_old");
    }

    /**
     * Location rows are keyed by a text id and store coordinates as REAL. Older tables received
     * the backend column at case 31.
     */
    private static void createTableLocation(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE location (");
        sb.append("id").append(" TEXT").append(" PRIMARY KEY").append(", ");
        sb.append("type").append(" INTEGER").append(", ");
        sb.append("name").append(" TEXT").append(", ");
        sb.append("region").append(" TEXT").append(", ");
        sb.append("complete_name").append(" TEXT").append(", ");
        sb.append("lat").append(" REAL").append(", ");
        sb.append("lon").append(" REAL").append(", ");
        sb.append("time").append(" INTEGER").append(", ");
        sb.append("backend").append(" TEXT");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * _ID is an INTEGER PRIMARY KEY and so acts as the rowid; no trigger or foreign key links this
     * table to any other.
     */
    private static void createTableInvocation(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE invocation (")
                .append("_ID INTEGER PRIMARY KEY").append(", ")
                .append("time INTEGER").append(", ")
                .append("type INTEGER").append(", ")
                .append("kind INTEGER").append(", ")
                .append("method TEXT").append(", ")
                .append("args TEXT").append(", ")
                .append("result TEXT").append(", ")
                .append("exception TEXT").append(")");
        db.execSQL(sb.toString());
    }

    /**
     * AUTOINCREMENT on _ID makes SQLite keep a counter in sqlite_sequence and never hand out a
     * lower id again, which is why getTableNames leaves sqlite_sequence out. Icons are stored as
     * BLOB.
     */
    private static void createTableTicketUser(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE ticketuser (")
                .append("_ID INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
                .append("backend_key TEXT").append(", ")
                .append("first_name TEXT").append(", ")
                .append("last_name TEXT").append(", ")
                .append("birthday INTEGER").append(", ")
                .append("icon BLOB").append(", ")
                .append("data TEXT").append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Adds backend_key to ticketuser only when it is absent. createTableTicketUser already
     * includes it, so a table created at case 22 skips the ALTER.
     */
    private static void upgradeTableTicketUserAddBackendKey(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticketuser");
        StringBuilder sb = new StringBuilder()
                .append("ALTER TABLE ").append("ticketuser")
                .append(" ")
                .append("ADD COLUMN ");
        if (!tableColumns.contains("backend_key")) {
            db.execSQL(sb.append("backend_key TEXT;").toString());
        }
    }

    /**
     * Presets are keyed by IDENTIFIER, with one CART_PRODUCT text per identifier.
     */
    private static void createTableProductPresets(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder()
                .append("CREATE TABLE product_presets (")
                .append(ProductPresetColumn.IDENTIFIER.columnName).append(" TEXT PRIMARY KEY").append(", ")
                .append(ProductPresetColumn.CART_PRODUCT.columnName).append(" TEXT")
                .append(")");
        db.execSQL(builder.toString());
    }

    /**
     * _ID is an INTEGER PRIMARY KEY and acts as the rowid; the remaining columns are plain, with
     * no foreign key or trigger to product.
     */
    private static void createTableCredit(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE credit (");
        sb.append("_ID INTEGER PRIMARY KEY").append(", ");
        sb.append("backend TEXT").append(", ");
        sb.append("product_id INTEGER").append(", ");
        sb.append("name TEXT").append(", ");
        sb.append("credit_text TEXT").append(", ");
        sb.append("desc TEXT");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Empties product first, through the per-row trigger, then adds BLOCKS if absent. It then
     * drops six legacy layout triggers and both layout tables and removes LAST_MANIFEST_SYNC. The
     * DROP statements have no IF EXISTS, so each trigger and table must still exist, or SQLite
     * throws and the upgrade stops.
     */
    private static void upgradeBlocksIntoProductColumn(SQLiteDatabase db) {
        db.delete("product", null, null);

        if (!getTableColumns(db, "product").contains(ProductColumn.BLOCKS.columnName)) {
            String query = "ALTER TABLE product ADD COLUMN " + ProductColumn.BLOCKS.columnName + " TEXT";
            db.execSQL(query);
        }

        db.execSQL("DROP TRIGGER fk_delete_layout_block_by_product_id");
        db.execSQL("DROP TRIGGER fk_insert_layout_block_product");
        db.execSQL("DROP TRIGGER fk_delete_layout_field_by_layout_block_id");
        db.execSQL("DROP TRIGGER fk_check_product");
        db.execSQL("DROP TRIGGER fk_insert_layout_field_layout_block");
        db.execSQL("DROP TRIGGER fk_check_layout_block");

        db.execSQL("DROP TABLE " + TABLE_NAME_FIELD);
        db.execSQL("DROP TABLE " + TABLE_NAME_BLOCK);

        PreferenceUtils.removePreference(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    /**
     * Columns other than _ID are declared without a type, so SQLite gives them no type affinity
     * and keeps values as written. _ID is declared int rather than INTEGER, so it is an ordinary
     * primary key column, not an alias for the rowid. UNIQUE (backend, server_id) allows one row
     * per server id and backend.
     */
    private static void createTableTConnectServers(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE tconnect_server (")
                .append("_ID int PRIMARY KEY").append(", ")
                .append("backend").append(", ")
                .append("server_id").append(", ")
                .append("label").append(", ")
                .append("auth_uri").append(", ")
                .append("done_uri").append(", ")
                .append("request_code_param").append(", ")
                .append("request_error_param").append(", ")
                .append("request_error_desc_param").append(", ")
                .append("logo_ident").append(", ")
                .append("UNIQUE (backend, server_id)")
                .append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Creates two tables: appwidget keyed by widget_id, and widgetitem with an _ID rowid alias.
     * All other columns, and widget_id itself, are untyped, so SQLite keeps each value in the type
     * it was written with.
     */
    private void createTableWidget(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE appwidget (");
        sb.append("widget_id").append(" PRIMARY KEY").append(", ");
        sb.append("width").append(", ");
        sb.append("height").append(", ");
        sb.append("type").append(")");
        db.execSQL(sb.toString());

        sb = new StringBuilder().append("CREATE TABLE widgetitem (");
        sb.append("_ID INTEGER PRIMARY KEY").append(", ");
        sb.append("position").append(", ");
        sb.append("type").append(", ");
        sb.append("state").append(", ");
        sb.append("title").append(", ");
        sb.append("subtitle").append(", ");
        sb.append("object_id").append(", ");
        sb.append("price").append(", ");
        sb.append("locname").append(", ");
        sb.append("data").append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Adds MASTER_TYPE to ticket_meta, untyped, only when it is absent. A table made by
     * createTableTicketMeta already has it as TEXT.
     */
    private void upgradeTableTicketMetaColumnMastertype(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticket_meta");

        if (!tableColumns.contains(TicketMetaColumn.MASTER_TYPE.columnName)) {
            String insertTicketGroupType = "ALTER TABLE ticket_meta"
                    + " ADD COLUMN " + TicketMetaColumn.MASTER_TYPE.columnName;
            db.execSQL(insertTicketGroupType);
        }
    }

    /**
     * Same check-then-add for DEVICE_IDENTIFIER, which is also added without a declared type.
     */
    private void upgradeTableTicketMetaColumnDeviceIdentifier(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticket_meta");

        if (!tableColumns.contains(TicketMetaColumn.DEVICE_IDENTIFIER.columnName)) {
            String insertDeviceIdentifier = "ALTER TABLE ticket_meta"
                    + " ADD COLUMN " + TicketMetaColumn.DEVICE_IDENTIFIER.columnName;
            db.execSQL(insertDeviceIdentifier);
        }
    }

    /**
     * Only category_parent is checked. When it is absent, category_level and category_depth are
     * added along with it, all three untyped. A table that has category_parent but lacks one of
     * the others is left as it is.
     */
    private void upgradeTableCategoryCategoryLevel(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "category");

        if (!tableColumns.contains("category_parent")) {
            String categoryParent = "ALTER TABLE category ADD COLUMN category_parent";
            db.execSQL(categoryParent);

            String categoryLevel = "ALTER TABLE category ADD COLUMN category_level";
            db.execSQL(categoryLevel);

            String categoryDepth = "ALTER TABLE category ADD COLUMN category_depth";
            db.execSQL(categoryDepth);
        }
    }

    /**
     * Adds level to category_product_relation, untyped, only when it is absent.
     */
    private void upgradeTableCategoryRelationCategoryLevel(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "category_product_relation");

        if (!tableColumns.contains("level")) {
            String categoryLevel = "ALTER TABLE category_product_relation ADD COLUMN level";
            db.execSQL(categoryLevel);
        }
    }

    /**
     * request_error_param alone decides whether both error columns are added; a table that has it
     * but lacks request_error_desc_param is left unchanged.
     */
    private void upgradeTConnectServerErrorParameters(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "tconnect_server");

        if (!tableColumns.contains("request_error_param")) {
            String requestErrorParameter = "ALTER TABLE tconnect_server"
                    + " ADD COLUMN " + "request_error_param";
            db.execSQL(requestErrorParameter);

            String requestErrorDescriptionParameter = "ALTER TABLE tconnect_server"
                    + " ADD COLUMN " + "request_error_desc_param";
            db.execSQL(requestErrorDescriptionParameter);
        }
    }

    /**
     * STARTING_PRICE alone decides whether both it and CURRENCY are added, untyped. Unlike several
     * product steps, no products are purged here.
     */
    private void upgradeTableProductAddStartingPrice(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");

        if (!tableColumns.contains(ProductColumn.STARTING_PRICE.columnName)) {
            String startingPrice = "ALTER TABLE product"
                    + " ADD COLUMN " + ProductColumn.STARTING_PRICE.columnName;
            db.execSQL(startingPrice);

            String currency = "ALTER TABLE product"
                    + " ADD COLUMN " + ProductColumn.CURRENCY.columnName;
            db.execSQL(currency);
        }
    }

    /**
     * Adds backend and, in the same branch, fills NULL backends with the current key from
     * BackendConfig. A table made by createTableLocation already has the column and is left
     * unchanged.
     */
    private static void upgradeTableLocationAddBackendColumn(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "location");
        if (!columns.contains("backend")) {
            StringBuilder sb = new StringBuilder()
                    .append("ALTER TABLE ")
                    .append("location")
                    .append(" ")
                    .append("ADD COLUMN ")
                    .append("backend TEXT;");
            db.execSQL(sb.toString());

            // Fill existing rows with current BackendKey
            ContentValues cv = new ContentValues();
            cv.put("backend", BackendConfig.getInstance().getBackendKey());
            db.update("location", cv,
                    "backend ISNULL", null);
        }
    }

    /**
     * Unlike the grouped steps above, PRICE, VAT and CURRENCY are each checked and added on their
     * own, all without a declared type.
     */
    private void upgradeTableTicketMetaPriceVatCurrency(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticket_meta");

        if (!tableColumns.contains(TicketMetaColumn.PRICE.columnName)) {
            String addPriceColumn = "ALTER TABLE ticket_meta" +
                    " ADD COLUMN " + TicketMetaColumn.PRICE.columnName;
            db.execSQL(addPriceColumn);
        }
        if (!tableColumns.contains(TicketMetaColumn.VAT.columnName)) {
            String addVatColumn = "ALTER TABLE ticket_meta" +
                    " ADD COLUMN " + TicketMetaColumn.VAT.columnName;
            db.execSQL(addVatColumn);
        }
        if (!tableColumns.contains(TicketMetaColumn.CURRENCY.columnName)) {
            String addCurrencyColumn = "ALTER TABLE ticket_meta" +
                    " ADD COLUMN " + TicketMetaColumn.CURRENCY.columnName;
            db.execSQL(addCurrencyColumn);
        }
    }

    /**
     * Rows carry a backend key, customer code, order, name, product id, description, parameters,
     * parameter hash and weight. The product id is NOT NULL, but unlike favorites, no trigger ties
     * it to product rows.
     */
    private static void createTablePersonalTopSeller(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder()
                .append("CREATE TABLE personal_top_seller( ")
                .append(PersonalTopSellerDao.idColumn + " INTEGER PRIMARY KEY, ")
                .append(PersonalTopSellerColumn.BACKEND_KEY.columnName + " TEXT, ")
                .append(PersonalTopSellerColumn.CUSTOMER_CODE.columnName + " TEXT, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_ORDER.columnName + " INTEGER, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_NAME.columnName + " TEXT, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_ID.columnName + " INTEGER NOT NULL, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName + " TEXT, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS.columnName + " TEXT, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName + " TEXT, ")
                .append(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName + " TEXT );");
        db.execSQL(builder.toString());
    }

    /**
     * The FROM and TO column names are wrapped in double quotes, so SQLite reads them as
     * identifiers even where they collide with SQL keywords. Older databases receive this table at
     * case 35, together with message_history.
     */
    private static void createTableMessage(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE ").append("message")
                .append(" (")
                .append(MessageColumn.ID.columnName).append(" STRING PRIMARY KEY").append(", ")
                .append('"').append(MessageColumn.FROM.columnName).append('"').append(" INTEGER").append(", ")
                .append('"').append(MessageColumn.TO.columnName).append('"').append(" INTEGER").append(", ")
                .append(MessageColumn.TYPE.columnName).append(" TEXT").append(", ")
                .append(MessageColumn.INTERVAL.columnName).append(" TEXT").append(", ")
                .append(MessageColumn.TITLE.columnName).append(" TEXT").append(", ")
                .append(MessageColumn.CONTENT.columnName).append(" TEXT").append(", ")
                .append(MessageColumn.ACTIONS.columnName).append(" TEXT")
                .append(");");
        db.execSQL(sb.toString());
    }

    /**
     * One history row per message id, with the last shown and last cancel dates as INTEGER, their
     * session ids as TEXT, and a never-show-again flag.
     */
    private static void createTableMessageHistory(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE ").append("message_history").append(" (")
                .append(MessageRecordColumn.ID.columnName).append(" STRING PRIMARY KEY").append(", ")
                .append(MessageRecordColumn.LAST_SHOWN_DATE.columnName).append(" INTEGER").append(", ")
                .append(MessageRecordColumn.LAST_SHOWN_SESSION_ID.columnName).append(" TEXT").append(", ")
                .append(MessageRecordColumn.LAST_CANCEL_DATE.columnName).append(" INTEGER").append(", ")
                .append(MessageRecordColumn.LAST_CANCEL_SESSION_ID.columnName).append(" TEXT").append(", ")
                .append(MessageRecordColumn.NEVER_SHOW_AGAIN.columnName).append(" INTEGER")
                .append(");");
        db.execSQL(sb.toString());
    }
}
