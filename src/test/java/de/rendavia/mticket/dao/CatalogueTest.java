/*
 * Checks how the catalogue tables are read back once filled: per-category product lists, top
 * sellers, product lookup, cleaning, and a batch insert of relations that fails as a whole. setUp
 * opens a fresh database and inserts four products through ManifestCleaner. It adds category 10,
 * named Bus, under parent -98, plus relations from category 10 to products 1, 2 and 4. That leaves
 * product 3 without a category and product 4 hidden. The product helper adds the visibility flags,
 * so each JSON only names the fields a test relies on.
 */
package de.rendavia.mticket.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.catalog.CategoryProductRelation;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.Product;

/**
 * The catalogue as the manifest sync stores it: products, categories and their relations.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private Context context;
    private DatabaseProvider provider;
    private ManifestCleaner products;

    @Before
    public void setUp() throws Exception {
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        products = new ManifestCleaner(context, provider);

        products.insertAll(Arrays.asList(
                product("{product_id: 1, ticket_name: 'Einzel', sort_order: 2, top_seller: 1, top_seller_sort_order: 2, blocks: [{headline: 'Fahrt'}]}"),
                product("{product_id: 2, ticket_name: 'Tag', sort_order: 1, top_seller: 1, top_seller_sort_order: 1}"),
                product("{product_id: 3, ticket_name: 'Info', sort_order: 1}"),
                product("{product_id: 4, ticket_name: 'Alt', sort_order: 0, visible: 0}")));
        Category category = new Category();
        category.setId(10);
        category.setName("Bus");
        category.setParent(-98);
        new CategoryDao(context, provider).insert(category);
        CategoryProductRelationDao relations = new CategoryProductRelationDao(context, provider);
        // Product 3 gets no relation, so it must appear under the pseudo category. Hidden product
        // 4 is linked, so the lists show that a relation alone does not make a product listed.
        for (int product : new int[]{1, 2, 4}) {
            relations.insert(GsonHolder.getGson().fromJson("{category: 10, product: " + product + "}", CategoryProductRelation.class));
        }
    }

    /** A product as the manifest sends it, listed unless its JSON says otherwise. */
    private static Product product(String json) {
        JsonObject product = JsonParser.parseString(json).getAsJsonObject();
        // Only visible falls back to 1, because product 4 sets it to 0. visible_in_productlist is
        // set to 1 for every product.
        if (!product.has("visible")) {
            product.addProperty("visible", 1);
        }
        product.addProperty("visible_in_productlist", 1);
        return GsonHolder.getGson().fromJson(product, Product.class);
    }

    private static List<Integer> ids(List<Product> list) {
        List<Integer> ids = new ArrayList<>();
        for (Product product : list) {
            ids.add(product.getId());
        }
        return ids;
    }

    @Test
    public void productListShowsTheListedProductsPerCategoryInOrder() {
        // The map is keyed by category in insertion order, and the LinkedHashMap lets the test
        // check the order of the categories as well as their contents.
        LinkedHashMap<Category, List<Product>> map = new CategoryProductRelationDao(context, provider).getCategoryProductsMap(-98);

        List<Integer> categories = new ArrayList<>();
        for (Map.Entry<Category, List<Product>> entry : map.entrySet()) {
            categories.add(entry.getKey().getId());
        }
        // products without category first, under the pseudo category
        assertEquals(Arrays.asList(-99, 10), categories);
        List<List<Product>> lists = new ArrayList<>(map.values());
        // Inside category 10, sort_order decides the order: product 2 (sort_order 1) comes before
        // product 1 (sort_order 2), and hidden product 4 is missing even though it is linked.
        assertEquals(Arrays.asList(3), ids(lists.get(0)));
        assertEquals(Arrays.asList(2, 1), ids(lists.get(1)));

        // Top sellers follow top_seller_sort_order, 1 for product 2 and 2 for product 1. Products
        // 3 and 4 carry no top_seller flag.
        assertEquals(Arrays.asList(2, 1), ids(products.getTopSellers(-98)));
        // The blocks array from the JSON comes back from the database, and the static getProduct
        // still finds hidden product 4 by its id.
        assertEquals("Fahrt", products.getProductById(1).getBlocks().get(0).getHeadline());
        assertEquals("Alt", ManifestCleaner.getProduct(context, 4).getName());
    }

    @Test
    public void cleanRemovesTheCatalogue() {
        // After clean, products, categories and relations must all be empty, not just the
        // products.
        products.clean();

        assertNull(products.getProductById(1));
        assertTrue(new CategoryDao(context, provider).getChildCategories(-98, false).isEmpty());
        assertTrue(new CategoryProductRelationDao(context, provider).getCategoryIdsForProduct(1).isEmpty());
    }

    @Test
    public void aBatchWithARelationToAnUnknownProductFailsAndSavesNone() {
        CategoryProductRelationDao relations = new CategoryProductRelationDao(context, provider);
        try {
            // The second relation points at product 99, which does not exist, and must raise
            // SQLiteException. The first, valid row for product 3 must be gone too, so the batch
            // is all or nothing.
            relations.insertAll(Arrays.<Object>asList(
                    GsonHolder.getGson().fromJson("{category: 10, product: 3}", CategoryProductRelation.class),
                    GsonHolder.getGson().fromJson("{category: 10, product: 99}", CategoryProductRelation.class)));
            fail();
        } catch (SQLiteException expected) {
        }

        assertTrue(relations.getCategoryIdsForProduct(3).isEmpty());
    }
}
