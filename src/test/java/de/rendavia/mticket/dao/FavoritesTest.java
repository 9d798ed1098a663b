/*
 * Tests the order of favourites and whether they survive a database upgrade step. setUp opens a
 * fresh database and inserts product 1, which each favourite here points at, together with the
 * current backend id. The first test reorders through saveWithPositions and checks that saving an
 * existing favourite again keeps its place. The second empties the catalogue, calls the private
 * static upgrade step by reflection on the writable database, and checks that the favourite is
 * still read back.
 */
package de.rendavia.mticket.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.Product;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private Context context;
    private DatabaseProvider provider;

    @Before
    public void setUp() throws Exception {
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        new ManifestCleaner(context, provider).insert(GsonHolder.getGson().fromJson("{product_id: 1, visible: 1}", Product.class));
    }

    private static List<String> names(List<Favorite> favorites) {
        List<String> names = new ArrayList<>();
        for (Favorite favorite : favorites) {
            names.add(favorite.getName());
        }
        return names;
    }

    @Test
    public void favoritesKeepTheOrderTheUserGaveThem() {
        FavoriteDao dao = new FavoriteDao(context, provider);
        // Saved in the order Arbeit, Uni, Oma. The indexes 2, 0, 1 below rely on getAllFavorites
        // returning them in that order before any reordering.
        for (String name : new String[]{"Arbeit", "Uni", "Oma"}) {
            Favorite favorite = new Favorite();
            favorite.setName(name);
            favorite.setBackend(BackendConfig.getInstance().getBackendId());
            favorite.setProductId(1);
            dao.save(favorite);
        }
        List<Favorite> favorites = dao.getAllFavorites();
        // the user drags "Oma" to the top
        dao.saveWithPositions(Arrays.asList(favorites.get(2), favorites.get(0), favorites.get(1)));
        List<Favorite> ordered = dao.getAllFavorites();
        assertEquals(Arrays.asList("Oma", "Arbeit", "Uni"), names(ordered));

        // saving a favourite again keeps its place
        Favorite renamed = ordered.get(1);
        renamed.setName("Büro");
        dao.save(renamed);
        assertEquals(Arrays.asList("Oma", "Büro", "Uni"), names(dao.getAllFavorites()));
    }

    @Test
    public void upgradeFromVersion14KeepsTheFavorites() throws Exception {
        Favorite favorite = new Favorite();
        favorite.setName("Arbeit");
        favorite.setBackend(BackendConfig.getInstance().getBackendId());
        favorite.setProductId(1);
        new FavoriteDao(context, provider).save(favorite);
        // the steps before it have emptied the catalogue
        new ManifestCleaner(context, provider).clean();

        // The step is private and static, so it is looked up with getDeclaredMethod, made
        // accessible and invoked with a null receiver on the writable database.
        Method step = DatabaseProvider.class.getDeclaredMethod("upgradeTableFavoritesRemoveForeignKeyConstraints", SQLiteDatabase.class);
        step.setAccessible(true);
        step.invoke(null, provider.getWritableDatabase());

        // Product 1 is gone at this point, yet the favourite that points at it must still be
        // listed.
        assertEquals(Arrays.asList("Arbeit"), names(new FavoriteDao(context, provider).getAllFavorites()));
    }
}
