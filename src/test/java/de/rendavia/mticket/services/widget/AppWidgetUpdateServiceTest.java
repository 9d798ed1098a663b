/*
 * Fills the products widget's rows through AppWidgetUpdateService and reads them back through
 * AppWidgetItemPeer. syncCatalogue runs a forced ManifestSyncService against a StandInServer,
 * clears the started-service queue and selects category 1. updateWidgetRows then starts the update
 * through LibraryManager and polls the stored rows until each one has a price. Each test calls
 * syncCatalogue first, because the rows are read from the synced catalogue for the selected
 * category.
 */
package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The products widget's rows, filled from the synced catalogue and priced by the stand-in
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetUpdateServiceTest {

    private static final String API_KEY = "test-api-key";

    private Application context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        ServerTime.setServerTime(context, System.currentTimeMillis());
        // Each test runs logged out, whatever session an earlier test left behind.
        MobileShopSession.logout(context);
    }

    @After
    public void tearDown() {
        server.stop();
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    @Test
    public void widgetRowsShowTheCategorysProductsWithPrices() throws Exception {
        syncCatalogue();

        List<String> rows = new ArrayList<>();
        for (AppWidgetItem item : updateWidgetRows()) {
            rows.add(item.getTitle() + " " + item.getPrice());
        }
        // Six rows for category 1. Each row is the title, a space and the price.
        assertEquals(6, rows.size());
        // The row text is the failure message. The pattern allows any text between title and
        // amount, and either a dot or a comma before the cents.
        assertTrue(rows.get(0), rows.get(0).matches("Einzelticket Erwachsene Zone A .*3[.,]60"));
        assertTrue(rows.get(5), rows.get(5).matches("Einzelticket Kind Zone ABC .*2[.,]50"));
    }

    @Test
    public void aFavoriteWhoseProductIsGoneLeavesTheFollowingRowsInPlace() throws Exception {
        syncCatalogue();
        FavoriteDao favorites = new FavoriteDao(context, DatabaseProvider.getInstance(context));
        // Saves two favourites for the current backend, first for product 111 and then for 101,
        // each with an empty JSON object as field values.
        for (int productId : new int[]{111, 101}) {
            Favorite favorite = new Favorite();
            favorite.setName("Favorit " + productId);
            favorite.setBackend(BackendConfig.getInstance().getBackendId());
            favorite.setProductId(productId);
            favorite.setFieldValues("{}");
            favorites.save(favorite);
        }
        // the first favourite's product has since left the catalogue
        DatabaseProvider.getInstance(context).getWritableDatabase().delete("product", "product_id = ?", new String[]{"111"});

        List<String> rows = new ArrayList<>();
        for (AppWidgetItem item : updateWidgetRows()) {
            rows.add(item.getTitle());
        }
        // The titles are the failure message. Still six rows, and the favourite for 101 comes
        // first, so the missing product left no row of its own.
        assertEquals(rows.toString(), 6, rows.size());
        assertEquals("Favorit 101", rows.get(0));
    }

    /** Syncs the stand-in's catalogue and selects its first category for the widget. */
    private void syncCatalogue() {
        // Forced, so it queues the sync even if one ran within the cache time. With a null
        // receiver no results are collected, and the return value is not checked.
        ManifestSyncService.start(context, null, true, "de");
        Intent sync = shadowOf(context).getNextStartedService();
        Robolectric.buildIntentService(ManifestSyncService.class, sync).create().handleIntent().destroy();
        // Drops everything the sync queued, so getNextStartedService in updateWidgetRows finds the
        // widget update.
        shadowOf(context).clearStartedServices();
        // Stores category 1 as the selected product category in the shared preferences.
        MobileShopPrefs.putInt(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, 1);
    }

    /** Runs the widget update and waits until it has written rows that all carry a price. */
    private List<AppWidgetItem> updateWidgetRows() throws Exception {
        LibraryManager.updateWidgets(context);
        Intent update = shadowOf(context).getNextStartedService();
        assertEquals(AppWidgetUpdateService.class.getName(), update.getComponent().getClassName());
        // buildService with startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 on
        // this thread. The rows are only written later, hence the polling below.
        Robolectric.buildService(AppWidgetUpdateService.class, update).create().startCommand(0, 1);

        AppWidgetItemPeer items = new AppWidgetItemPeer(context);
        List<AppWidgetItem> rows = new ArrayList<>();
        boolean priced = false;
        // Polls at most 200 times with a 50 ms sleep each, about 10 seconds in all, idling the
        // main looper each round so posted work runs. It stops at the first non-empty read whose
        // rows all have a price.
        for (int i = 0; i < 200 && !priced; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            rows = items.queryAll(null, true, "position");
            // An empty list never counts as priced, and any row with a null price clears the flag.
            priced = !rows.isEmpty();
            for (AppWidgetItem item : rows) {
                priced &= item.getPrice() != null;
            }
        }
        // After 200 rounds the last read is returned even if unpriced, and the caller's assertions
        // decide.
        return rows;
    }
}
