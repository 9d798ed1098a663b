package de.rendavia.mticket.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.PersonalTopSeller;
import de.rendavia.mticket.model.product.Product;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndTopSellersTest {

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
    public void threeHeaviestTopSellersComeFirst() {
        PersonalTopSellerDao dao = new PersonalTopSellerDao(context, provider);
        for (String weight : new String[]{"0.25", "1.0833333334", "0.5", "0.2"}) {
            PersonalTopSeller topSeller = new PersonalTopSeller();
            topSeller.setBackendKey(BackendConfig.getInstance().getBackendKey());
            topSeller.setName(weight);
            topSeller.setProductId(1);
            topSeller.setWeight(weight);
            dao.insert(topSeller);
        }
        List<String> weights = new ArrayList<>();
        for (PersonalTopSeller topSeller : dao.getPersonalTopSellers()) {
            weights.add(topSeller.getWeight());
        }
        assertEquals(Arrays.asList("1.0833333334", "0.5", "0.25"), weights);
    }
}
