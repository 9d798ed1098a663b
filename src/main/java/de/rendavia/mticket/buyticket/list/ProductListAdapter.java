/*
 * Flattens products into one list of mixed rows: Category objects act as block headers, Products
 * follow their category, and PersonalTopSeller entries form a separate titled section. The static
 * helpers build that list. getView renders each Category as a whole block by reading that
 * category's products from the database and inflating one row per product, while Product entries
 * themselves render as empty layouts. PersonalTopSeller rows are ordinary recycled rows that use a
 * view holder. Clicking a product inside a block opens ProductFragment through the hosting
 * activity.
 */
package de.rendavia.mticket.buyticket.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.PersonalTopSeller;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.dao.CategoryProductRelationDao;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rentero.mobile.android.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductListAdapter extends ArrayAdapter<Object> {
    public static final String TAG = "d";
    private final Context context;
    /**
     * Headlines are drawn above category blocks only when this is true; the two-argument
     * constructor leaves it false.
     */
    private boolean showHeadlines;

    /**
     * Appends each category followed by its products in the map's insertion order, then returns
     * the same list; {A:[p1,p2], B:[p3]} appends A, p1, p2, B, p3.
     */
    public static List<Object> addGroupedItems(final List<Object> objects, final LinkedHashMap<Category, List<Product>> groupedProducts) {
        for (Map.Entry<Category, List<Product>> entry : groupedProducts.entrySet()) {
            objects.add(entry.getKey());
            objects.addAll(entry.getValue());
        }
        return objects;
    }

    public static List<Object> addSectionItems(final List<Object> objects, List<PersonalTopSeller> sectionItems, final String title) {
        // The section header is a new Category carrying only the title as its name, so it renders
        // through the category branch of getView.
        Category header = new Category();
        header.setName(title);


        objects.add(header);
        objects.addAll(sectionItems);

        return objects;
    }

    public ProductListAdapter(final Context context, final List<Object> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    public ProductListAdapter(final Context context, final List<Object> objects, final int disableHeadlines) {
        super(context, 0, objects);
        this.context = context;
        // Headlines are enabled only for values above 1; 0 or 1 keeps them off.
        if (disableHeadlines > 1) {
            this.showHeadlines = true;
        }
    }

    @Override
    public long getItemId(final int position) {
        Object object = getItem(position);

        if (object instanceof Product) {
            return ((Product) object).getId();
        } else if (object instanceof PersonalTopSeller) {
            return ((PersonalTopSeller) object).getId();
        }
        // Anything that is neither a Product nor a PersonalTopSeller is cast to Category, and its
        // id is ORed with a fixed constant; category id 5 yields 0x8000000000005.
        return 0x8000000000000L | ((Category) object).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        /* We have 3 different views (product, top seller and category) */
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only Product and PersonalTopSeller rows are enabled; category rows are not.
        if (getItem(position) instanceof PersonalTopSeller) {
            return getItem(position) instanceof PersonalTopSeller;
        }
        return getItem(position) instanceof Product;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is Product, 2 is PersonalTopSeller and 1 is everything else; these stay below
        // getViewTypeCount's 3, and ListView passes convertView only between rows of the same
        // type.
        if (getItem(position) instanceof Product) {
            return 0;
        } else if (getItem(position) instanceof PersonalTopSeller) {
            return 2;
        }
        return 1;
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ProductViewHolder viewHolderProduct = null;
        View layout = null;

        Object obj = getItem(position);

        /* Products get an empty layout, they are shown inside their category block */
        if (obj instanceof Product) {


            layout = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.empty_layout, parent, false);


        } else if (obj instanceof PersonalTopSeller) {
            final PersonalTopSeller sellerTop = (PersonalTopSeller) obj;
            // Because of the view-type split, a non-null convertView here is an earlier top-seller
            // row whose tag is a ProductViewHolder.
            if (convertView == null) {
                layout = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.fragment_productlist_row, parent, false);

                viewHolderProduct = new ProductViewHolder();
                viewHolderProduct.nameView = (TextView) layout
                        .findViewById(R.id.rentero_product_list_entry_name);
                viewHolderProduct.descriptionView = (TextView) layout
                        .findViewById(R.id.rentero_product_list_entry_description);
                viewHolderProduct.priceView = (TextView) layout
                        .findViewById(R.id.rentero_product_list_entry_price);

                layout.setTag(viewHolderProduct);
            } else {
                layout = convertView;
                viewHolderProduct = (ProductViewHolder) convertView.getTag();
            }
            /* set the layout */

            viewHolderProduct.nameView.setText(sellerTop.getName());

            if (sellerTop.getDescription() != null && !sellerTop.getDescription().isEmpty()) {
                viewHolderProduct.descriptionView.setVisibility(View.VISIBLE);
                viewHolderProduct.descriptionView.setText(sellerTop.getDescription());
            } else {
                viewHolderProduct.descriptionView.setVisibility(View.GONE);
            }

            // Top sellers never show a price, and clearing and hiding it also resets recycled
            // rows.
            viewHolderProduct.priceView.setText("");
            viewHolderProduct.priceView.setVisibility(View.GONE);

        } else {
         /* Display the categories with a layoutblock */
            final Category category = (Category) obj;
            int layoutId = 0;

            // The block layout is looked up by a resource name equal to the backend key, and falls
            // back to rentero_layoutblock_default when getResourceId returns 0; category blocks
            // ignore convertView and are inflated on every call.
            String backendKey = BackendConfig.getInstance().getBackendKey();
            layoutId = ResourceUtils.getResourceId(context.getResources(), backendKey, "layout");

            if (layoutId == 0) {
                layoutId = ResourceUtils.getResourceId(context.getResources(), "rentero_layoutblock_default", "layout");
            }

            layout = LayoutInflater
                    .from(getContext())
                    .inflate(layoutId, parent, false);

            final DatabaseProvider provider = DatabaseProvider
                    .getInstance(context.getApplicationContext());
            // The block's products are queried from the database each time this category row is
            // bound.
            final CategoryProductRelationDao categoryProductRelationDao = new CategoryProductRelationDao(context, provider);
            final Map<Category, List<Product>> categoryListMap = categoryProductRelationDao.getCategoryProductsMap(category.getId());

            final Iterator<List<Product>> listIterable = categoryListMap.values().iterator();

            ViewGroup viewGroupHeadLine = layout.findViewById(R.id.rentero_layoutblock_headLine);

            if (showHeadlines && category.getName() != null) {
                String headLineText = category.getName();
                int headLineLayout = 0;

                String backendKeyHeadline = BackendConfig.getInstance().getBackendKey();
                headLineLayout = ResourceUtils.getResourceId(context.getResources(), backendKeyHeadline + "_headline", "layout");
                if (headLineLayout == 0) {
                    headLineLayout = ResourceUtils.getResourceId(context.getResources(), "rentero_layoutblock_default_headline", "layout");
                }
                // A headline view is looked up in the headline group under the headline layout's
                // id; if none is found, that layout is inflated and inserted as the group's first
                // child before its text is set.
                AppCompatTextView aTextView = viewGroupHeadLine.findViewById(headLineLayout);
                if (aTextView == null) {
                    aTextView = (AppCompatTextView) LayoutInflater
                            .from(getContext())
                            .inflate(headLineLayout, null, false);
                    viewGroupHeadLine.addView(aTextView, 0);
                }
                aTextView.setText(headLineText);
            }

            LinearLayout inflationArea = layout.findViewById(R.id.rentero_layoutblock_inflation_area);
            int  i = 0;
            // Counts products across all lists of the block so the very last row can be found;
            // lists of 2 and 3 products give a total of 5, and only the fifth row has its divider
            // hidden.
            int total = 0;
            for (List<Product> list : categoryListMap.values()) {
                total += list.size();
            }
            while (listIterable.hasNext()) {
                List<Product> productsList = listIterable.next();
                if (productsList.size() > 0) {
                    for (final Product product : productsList) {
                        final LinearLayout childLayout = (LinearLayout) LayoutInflater
                                .from(getContext())
                                .inflate(R.layout.fragment_productlist_row, parent, false);

                        inflationArea.addView(childLayout);
                        final TextView nameView = childLayout
                                .findViewById(R.id.rentero_product_list_entry_name);
                        final TextView descriptionView = childLayout
                                .findViewById(R.id.rentero_product_list_entry_description);
                        final TextView priceView = childLayout
                                .findViewById(R.id.rentero_product_list_entry_price);

                        /* set the layout */
                        nameView.setText(product.getName());
                        // The description is hidden when it is missing or empty; these rows are
                        // always freshly inflated, so nothing carries over from another product.
                        if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                            descriptionView.setText(product.getDescription());
                        } else {
                            descriptionView.setVisibility(View.GONE);
                        }

                        BackendConfig.getInstance();
                        Backend.initialize();
                        // Prices are always blank and hidden in these rows.
                        priceView.setText("");
                        priceView.setVisibility(View.GONE);

                        childLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Each click is tracked first, then a ProductFragment for this
                                // product's id is shown with origin "direct".
                                TrackerRegistry.getTracker().trackListItemEvent("productList." + "product", null);
                                // Assumes the adapter was built with a RenteroActivity context;
                                // any other context makes this cast throw when a product is
                                // clicked.
                                RenteroActivity activity = (RenteroActivity) context;
                                final ProductFragment fragment = new ProductFragment(activity.getContextFragment(), product.getId(), null);
                                Bundle bundle = fragment.initArguments();
                                bundle.putString("origin", "direct");
                                activity.getEosFragmentManager().showFragment(fragment, ProductFragment.TAG);
                            }
                        });
                        // i counts rows across all lists of the block, not within one list.
                        i++;
                        if (i == total) {
                            View view = childLayout.findViewById(R.id.rentero_divider);
                            view.setVisibility(View.GONE);
                        }
                    }

                }
            }

        }
        return layout;
    }

    /**
     * Holds the three text views of a top-seller row between getView calls.
     */
    private final class ProductViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView priceView;
    }
}
