/*
 * Shows the ticket product catalogue as a list, optionally narrowed to a child category chosen in
 * a spinner, along with inline messages and the time of the last catalogue sync. onCreateView
 * builds the list and starts a ProductLoadTask, which reads categories and grouped products from
 * the database off the UI thread. Its onPostExecute stores the results in the fragment's fields
 * and calls showProducts, which flattens them into the items list that backs the adapter. Spinner
 * selections, finished catalogue syncs and the refresh menu action each lead back to showProducts
 * or a new load. LibraryManager listener callbacks keep the inline message panel and the
 * last-updated footer current.
 */
package de.rendavia.mticket.buyticket.list;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.MessageActionListener;
import de.rendavia.mticket.MessageDialogPresenter;
import de.rendavia.mticket.MessageDownloadListener;
import de.rendavia.mticket.SessionMessages;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.CategoryDao;
import de.rendavia.mticket.dao.CategoryProductRelationDao;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.web.link.WebLinkFragment;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.PersonalTopSeller;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays published categories and products as a list.
 */
public class ProductListFragment extends BuyFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, RenteroLibraryProductSyncEventListener,
        MessageActionListener, MessageDownloadListener {

    public static final String TAG = "e";

    private static final String PAGE_KEY = ProductListFragment.class.getName() + ".PAGE";
    /**
     * The running ProductLoadTask, if any; loadProducts cancels it before starting another, so
     * only the newest result reaches the views.
     */
    private AsyncTask<?, ?, ?> loadTask;
    private Spinner categorySpinner;
    private View emptyView;
    private TextView progressText;
    private ListView listView;
    private TextView lastUpdatedText;
    private View categoryGroup;
    private LinearLayout messagesPanel;

    @NonNull
    private List<Category> categories = Collections.emptyList();
    private CategorySpinnerAdapter categoryAdapter;
    private ProductListAdapter adapter;
    /**
     * The last loaded map, cached so a spinner change can re-render without another load; it stays
     * null until the first load completes.
     */
    private LinkedHashMap<Category, List<Product>> productsByCategory;
    /**
     * The parent category whose children and products are loaded. It starts at -98 and is replaced
     * by the PRODUCT_CATEGORY_ID argument when that argument is present and not -1. Several
     * branches in showProducts test for -98 to decide whether personal top sellers and a category
     * title apply.
     */
    private int initialCategoryId = -98;
    /**
     * The flat row list shared with every ProductListAdapter created here; showProducts clears and
     * refills it in place, mixing section entries, products and personal top sellers.
     */
    private final List<Object> items = new ArrayList<Object>();
    /**
     * Copied from the latest load: true when at least one filter category reported a product count
     * above zero, which is what enables the category spinner in showProducts.
     */
    private boolean hasPersonalProducts;
    /**
     * Set when a load returns a category list that differs from the one in use; showProducts then
     * rebuilds the spinner adapter once and clears the flag.
     */
    private boolean categoryAdapterDirty;

    public ProductListFragment() {
    }

    public ProductListFragment(final CartContextProvider conFragment) {
        super(conFragment);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.fragment_productlist, container, false);
        final ViewGroup container_view = (ViewGroup) view.findViewById(R.id.rentero_productlist_container);
        // The list is created in code and added to the layout container instead of being inflated,
        // so its padding, dividers and click listener are all set here.
        this.listView = new ListView(getContext());
        this.listView.setPadding(0, 0, 0, 0);
        final Bundle arguments = getArguments();
        // The argument is optional; with no bundle, or with a value of -1, the field keeps its -98
        // default.
        if (arguments != null) {
            final int categoryId = arguments.getInt("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY_ID", -1);
            if (categoryId != -1) {
                this.initialCategoryId = categoryId;
            }
        }

        this.categorySpinner = (Spinner) view.findViewById(R.id.spinner_category);
        this.categoryGroup = view.findViewById(R.id.grp_category);

        container_view.addView(this.listView);
        this.listView.setFooterDividersEnabled(false);
        this.listView.setDividerHeight(0);
        this.emptyView = view.findViewById(R.id.empty);
        this.progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);

        this.listView.setOnItemClickListener(this);

        this.lastUpdatedText = (TextView) view.findViewById(R.id.rentero_listview_footer);

        this.messagesPanel = (LinearLayout) view.findViewById(R.id.messages_panel);

        final ThemeButton promoProductButton = (ThemeButton) view.findViewById(R.id.rentero_product_voucher_button);

        //model initialize
        BackendConfig.getInstance();
        // Backend setup runs before loadProducts, so the load task and the BackendConfig checks in
        // showProducts see an initialized backend.
        Backend.initialize();
        promoProductButton.setVisibility(View.GONE);

        // An adapter over the still-empty items list is installed first; showProducts replaces it
        // once data arrives.
        this.adapter = new ProductListAdapter(getActivity(), this.items);
        this.listView.setAdapter(this.adapter);

        // Because the load starts here, each recreated view triggers a fresh database read, and
        // onPreExecute shows the loading text meanwhile.
        loadProducts();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        //checking of new messages
        LibraryManager.addMessageDownloadListener(this);
        // Passing whether a manifest sync is running keeps the refresh indicator in step with a
        // sync started elsewhere, and also refreshes the footer timestamp.
        this.updateLastUpdated(ManifestSyncService.isRunning(getActivity()));

    }

    @Override
    public void onResume() {
        super.onResume();

        //loading of existing saved inline messages
        loadInlineMessage();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Registered here and removed in onDestroy, so sync results arrive as
        // onProductSyncFinished or onProductSyncFailed for as long as the fragment exists.
        LibraryManager.addProductSyncListener(this);
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onStart.
        LibraryManager.removeMessageDownloadListener(this);
        super.onDetach();
    }

    /**
     * Load existing inline message and inject to view.
     */

    private void loadInlineMessage() {

        // Only session messages for the inline_dashboard placement are shown; a null or empty
        // result hides the panel.
        List<InlineMessage> inlineMessageList = SessionMessages.getInstance().filterMessages(getContext(), "inline_dashboard");

        if (inlineMessageList == null || inlineMessageList.size() == 0) {
            messagesPanel.setVisibility(View.GONE);
            return;
        }

        this.messagesPanel.setVisibility(View.VISIBLE);
        final MessageDialogPresenter presenter = new MessageDialogPresenter();
        presenter.setListener(this);
        // Only the first matching message is bound; the presenter reports its buttons back through
        // this fragment's MessageActionListener methods.
        presenter.bindInlineView(getContext(), inlineMessageList.get(0), messagesPanel);
    }

    @Override
    public void onDestroyView() {
        // The task's onPostExecute touches the list and empty views, so the task is cancelled
        // before those views go away.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        LibraryManager.removeProductSyncListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.productlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The refresh indicator turns on at once and is turned off again in onProductSyncFinished
        // or onProductSyncFailed.
        if (itemId == R.id.action_refresh) {
            updateLastUpdated(true);
            LibraryManager.syncManifest(getActivity(), false, true);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setRefreshing(false);
        getNavigationController().setTitle(R.string.headline_tickets);
        getNavigationController().showNavigation();
    }

    private void setTitle(final String title) {
        // The title is set only when a navigation controller is present; otherwise the call does
        // nothing.
        if (getNavigationController() != null) {
            getNavigationController().setTitle(title);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Rows may be products or personal top sellers; any other row type is only logged.
        if (parent == this.listView) {
            final Object item = parent.getAdapter().getItem(position);
            if (item instanceof Product) {
                final int productId = ((Product) item).getId();
                TrackerRegistry.getTracker().trackListItemEvent("productList.product", null);
                // Inside the pager, the cart context comes from the parent
                // ProductListPagerFragment; without a parent fragment, this fragment's own context
                // is used.
                final CartContextProvider cartProvider = ((ProductListPagerFragment) getParentFragment()) != null
                        ? ((ProductListPagerFragment) getParentFragment()).getConFragment() : getConFragment();
                final ProductFragment productFragment = new ProductFragment(cartProvider, productId, null);
                productFragment.initArguments().putString("origin", "direct");
                // Products open as a ProductFragment inside the current activity, whereas personal
                // top sellers below start an activity through an intent.
                mActivity.getEosFragmentManager().addFragment(productFragment, ProductFragment.TAG);
            }
            else if (item instanceof PersonalTopSeller) {
                final PersonalTopSeller personalTopSeller = (PersonalTopSeller) item;
                final RenteroIntentBuilder renteroIntentBuilder = new RenteroIntentBuilder();
                TrackerRegistry.getTracker().trackListItemEvent("productList.personal_topseller", null);
                final Intent intent = renteroIntentBuilder
                        .privShowProduct(personalTopSeller.getProductId(), "personal_topseller").create(getActivity());
                // FLAG_ACTIVITY_SINGLE_TOP lets an existing instance at the top of the task
                // receive the intent instead of a new one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            else {
                LogCat.e(TAG, "onItemClick: non-BaseProduct or BasePersonalTopSeller " + "clicked: item=" + item);
            }
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent == this.categorySpinner) {
            final int categoryId = this.categoryAdapter.getCategory(position).getId();

            // Comparing with the stored id skips callbacks for the category already shown,
            // including a selection that showProducts has just restored.
            if (categoryId != this.selectedCategoryId) {
                this.selectedCategoryId = categoryId;
                // The choice is persisted so that the next showProducts can restore it.
                MobileShopPrefs.putInt(getActivity().getApplicationContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, categoryId);

                // With a cached, non-empty map, showProducts reads the products for the new
                // selectedCategoryId itself; otherwise a full load runs.
                if (this.productsByCategory != null && !this.productsByCategory.isEmpty()) {
                    showProducts(this.productsByCategory);
                } else {
                    loadProducts();
                }
            }
        }
    }

    /**
     * The category currently filtered by the spinner; it is -98 until a selection is made and
     * again after onNothingSelected.
     */
    private int selectedCategoryId = -98;

    private void showProducts(final LinkedHashMap<Category, List<Product>> productsByCategory) {
        // An empty map while a manifest sync runs shows the sync progress text instead; the
        // finished sync calls loadProducts again.
        if (productsByCategory.isEmpty() && ManifestSyncService.isRunning(mActivity)) {
            showEmptyMessage(R.string.progress_productlist_sync);
            return;
        }
        else if (productsByCategory.isEmpty()) {
            // Empty with no sync running: the list is shown, but items and the adapter are left as
            // they were.
            showList();
        }
        else {
            showList();
            this.items.clear();

            // With a single category, its name becomes the title and its products are loaded
            // grouped by that category's id.
            if (productsByCategory.size() == 1) {
                final Map.Entry<Category, List<Product>> firstCategorie = productsByCategory.entrySet().iterator().next();
                setTitle(firstCategorie.getKey().getName());

                // To be able to show the Personal Topseller,
                // weed out the virtual personal top seller category
                // from the product map!
                if ((this.initialCategoryId == -98) && BackendConfig.getInstance().hasPersonalTopSellers()) {
                    PersonalTopSellerDao personTopSellerDao = new PersonalTopSellerDao(getActivity().getApplicationContext(),
                            DatabaseProvider.getInstance(getActivity().getApplicationContext()));
                    // Reached only when initialCategoryId is still -98 and the backend config
                    // reports personal top sellers; an empty list leaves the map untouched.
                    List<PersonalTopSeller> personalTopSellerList = personTopSellerDao.getPersonalTopSellers();
                    if (personalTopSellerList.size() > 0) {
                        ProductListAdapter.addSectionItems(ProductListFragment.this.items, personalTopSellerList,
                                getString(R.string.rentero_headline_personal_topseller));
                        Category category = null;
                        // The loop keeps the last entry with id -99, and removing it after the
                        // loop avoids changing the map while iterating over it.
                        for (Map.Entry<Category, List<Product>> categoryEntry : productsByCategory.entrySet()) {
                            if (categoryEntry.getKey().getId() == -99) {
                                category = categoryEntry.getKey();
                            }
                        }
                        if (category != null) {
                            productsByCategory.remove(category);
                        }
                    }
                }
                CategoryProductRelationDao categoryProdctRelationDao = new CategoryProductRelationDao(getActivity(),
                        DatabaseProvider.getInstance(getContext().getApplicationContext()));
                // The rows come from a fresh grouped query for the category, not from the passed
                // map, which served only to pick the category and the title.
                LinkedHashMap<Category, List<Product>> groupedProducts = categoryProdctRelationDao.getCategoryProductsMap(firstCategorie.getKey().getId());
                ProductListAdapter.addGroupedItems(this.items, groupedProducts);

            }
            else {
                // With several categories, the spinner filter appears only when the last load
                // found products in some child category and the category list is non-empty;
                // otherwise the whole map is listed.
                if (this.hasPersonalProducts && this.categories != null && !this.categories.isEmpty()) {

                    if (this.categoryAdapterDirty || this.categoryAdapter == null) {
                        // changed by list filter
                        this.categoryAdapter = new CategorySpinnerAdapter(getContext(), this.categories);
                        this.categorySpinner.setAdapter(this.categoryAdapter);
                        this.categoryAdapterDirty = false;
                    }
                    // Later selections arrive in onItemSelected, which persists the id and calls
                    // showProducts or loadProducts.
                    this.categorySpinner.setOnItemSelectedListener(this);
                    this.categoryGroup.setVisibility(View.VISIBLE);
                    // The saved id decides the path. A saved value other than -98 is restored into
                    // the spinner, but only once selectedCategoryId has itself been set. A saved
                    // -98 instead checks selectedCategoryId against the loaded categories.
                    final int catId = MobileShopPrefs.getInt(getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98);

                    if (catId != -98) {
                        if (this.selectedCategoryId != -98) {
                            if ((this.categoryGroup.getVisibility() == View.VISIBLE) && (this.categoryAdapter != null)) {
                                // A negative position is skipped, and the spinner keeps its
                                // current selection.
                                final int pos = this.categoryAdapter.getPositionById(catId);
                                if (pos >= 0) {
                                    this.categorySpinner.setSelection(pos);
                                }
                            }
                        }
                    }
                    else {
                        // Ensure selectedCategoryId is valid or reset it if it is not
                        boolean foundId = false;
                        for (Category category : this.categories) {
                            if (category.getId() == this.selectedCategoryId) {
                                foundId = true;
                            }
                        }
                        // Example: with categories of ids 5 and 7 and selectedCategoryId still
                        // -98, no match is found and the filter falls back to 5, the first
                        // category.
                        if (!foundId) {
                            this.selectedCategoryId = this.categories.get(0).getId();
                        }
                    }
                    CategoryProductRelationDao categoryProdctRelationDao = new CategoryProductRelationDao(getActivity(),
                            DatabaseProvider.getInstance(getContext().getApplicationContext()));
                    // The rows come from the database for selectedCategoryId, so only the chosen
                    // category's products are listed.
                    LinkedHashMap<Category, List<Product>> groupedProducts = categoryProdctRelationDao.getCategoryProductsMap(this.selectedCategoryId);
                    ProductListAdapter.addGroupedItems(this.items, groupedProducts);

                }
                else {
                    this.categoryGroup.setVisibility(View.GONE);
                    ProductListAdapter.addGroupedItems(this.items, productsByCategory);

                    // When a category argument was given, its name from the database replaces the
                    // title; a category that is not found leaves the title unchanged.
                    if (this.initialCategoryId != -1 && this.initialCategoryId != -98) {
                        CategoryDao categoryDao = new CategoryDao(getActivity(), DatabaseProvider.getInstance(getContext().getApplicationContext()));
                        Category category = categoryDao.getCategoryById(this.initialCategoryId);
                        if (category != null) {
                            setTitle(category.getName());
                        }
                    }
                }
            }

            // The map size is read after any removal of the -99 entry above, so it can be smaller
            // than the size that was loaded.
            this.adapter = new ProductListAdapter(getActivity(), this.items, productsByCategory.size());
            this.listView.setAdapter(this.adapter);
            // Returns the list to its first row once the new data is in place.
            this.listView.setSelectionAfterHeaderView();

            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // After this reset, the next selection of any category id other than -98 counts as a
        // change in onItemSelected.
        this.selectedCategoryId = -98;
    }

    private void updateLastUpdated(final boolean show) {
        // The footer and refresh indicator change only while the fragment is visible; calls made
        // at other times do nothing.
        if (isVisible()) {
            getNavigationController().setRefreshing(show);
            String timeStr;
            final TextView view = this.lastUpdatedText;
            final Calendar cal = Calendar.getInstance();

            // The last catalogue sync on the server clock.
            final long timeInMillis = ServerTime.uptimeToServerTime(getActivity().getApplicationContext(),
                    ServerTime.getLastProductSyncTime(getActivity().getApplicationContext()));
            // 0, no sync since boot, shows the "never updated" text instead.
            if (timeInMillis > 0) {
                cal.setTimeInMillis(timeInMillis);
                // Appends the time as day.month.year followed by 24-hour hours:minutes after the
                // localized prefix.
                timeStr = getResources().getString(R.string.last_updated_at)
                        + String.format(" %td.%tm.%tY %tR", cal, cal, cal, cal);
            }
            else {
                timeStr = getResources().getString(R.string.never_updated);
            }
            view.setText(timeStr);
        }
    }

    @Override
    public void onProductSyncFinished() {
        updateLastUpdated(false);
        // A finished sync may have changed the catalogue, so the products are read again; a failed
        // sync only shows the list already present.
        loadProducts();
    }

    @Override
    public void onProductSyncFailed(final int errorCode) {
        updateLastUpdated(false);
        showList();
    }

    private void loadProducts() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        // execute() runs doInBackground on AsyncTask's default executor, and onPreExecute and
        // onPostExecute on the UI thread.
        this.loadTask = new ProductLoadTask().execute();
    }

    /**
     * Reads the filter categories and grouped products for initialCategoryId off the UI thread and
     * hands them to the fragment in onPostExecute. Its constructor calls getActivity, so it must
     * be created while the fragment is attached.
     */
    public class ProductLoadTask extends AsyncTask<Object, Void, LinkedHashMap<Category, List<Product>>> {
        private final String className = ProductLoadTask.class.getSimpleName();
        private final Context appContext;
        /**
         * These results of doInBackground are kept for onPostExecute, which copies them into the
         * fragment's fields on the UI thread.
         */
        private List<Category> loadedCategories = Collections.emptyList();
        private boolean loadedHasProducts;

        public ProductLoadTask() {

            this.appContext = getActivity().getApplicationContext();
        }

        @Override
        protected LinkedHashMap<Category, List<Product>> doInBackground(final Object[] params) {

            // A task cancelled before it starts returns null without touching the database.
            if (this.isCancelled()) {
                return null;
            }

            // Get all the categories for filter. If we find products in these categories, we display a filter.
            CategoryDao categoryDao = new CategoryDao(this.appContext, DatabaseProvider.getInstance(this.appContext));
            final List<Category> filterCategories = categoryDao.getChildCategories(initialCategoryId, true);

            // The flag is computed on every load. It is set when some category has products;
            // onPostExecute applies it on the UI thread.
            boolean hasProducts = false;
            for (Category category : filterCategories) {
                if (category.getProductCount() > 0) {
                    hasProducts = true;
                }
            }
            this.loadedCategories = filterCategories;
            this.loadedHasProducts = hasProducts;
            CategoryProductRelationDao categoryProdctRelationDao = new CategoryProductRelationDao(this.appContext, DatabaseProvider.getInstance(this.appContext));
            // The returned LinkedHashMap keeps the categories in the order the DAO inserted them,
            // and the list sections follow that order.
            LinkedHashMap<Category, List<Product>> groupedProducts = categoryProdctRelationDao.getCategoryProductsMap(initialCategoryId);
            return groupedProducts;
        }

        @Override
        protected void onPreExecute() {
            showEmptyMessage(R.string.progress_productlist_load);
        }

        @Override
        protected void onPostExecute(final LinkedHashMap<Category, List<Product>> products) {

            // Stops a cancelled task's result from overwriting newer state.
            if (this.isCancelled()) {
                return;
            }

            // These fields are set before showProducts because it reads hasPersonalProducts,
            // categories and categoryAdapterDirty.
            hasPersonalProducts = this.loadedHasProducts;
            // Has changed by List filter: update adapter
            if (this.loadedHasProducts && !this.loadedCategories.equals(categories)) {
                categoryAdapterDirty = true;
            }
            categories = this.loadedCategories;
            showProducts(products);
            // The map is cached only after showProducts, which may already have removed the -99
            // entry from it, so later spinner re-renders use the reduced map.
            productsByCategory = products;
        }
    }

    private void showEmptyMessage(final int resId) {
        // The empty view doubles as the progress display, so the list is hidden while its text is
        // shown.
        this.listView.setVisibility(View.GONE);
        this.progressText.setText(resId);
        final View empty = this.emptyView;
        empty.setVisibility(View.VISIBLE);
    }

    private void showList() {
        this.emptyView.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyMessageInlineDialogCancelClick() {
        if (this.messagesPanel != null) {
            this.messagesPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyMessageFullscreenDialogCancelClick() {
    }

    /**
     * Opens the clicked web link in a {@link WebLinkFragment}, or shows an error toast if there is none.
     *
     * @param url - clicked link url
     */
    @Override
    public void notifyMessageOpenWebLinkClicked(String url) {
        if (url != null) {
            // Navigation relies on RenteroActivity's fragment manager, so any other host activity
            // raises an IllegalStateException.
            if (!(getActivity() instanceof RenteroActivity)) {
                throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
            }
            final RenteroActivity activity = (RenteroActivity) getActivity();
            final String pageTitle = activity.getResources().getString(R.string.headline_information);
            final WebLinkFragment fragment = new WebLinkFragment(url, pageTitle);
            activity.getEosFragmentManager().navigateTo(fragment, null, true, WebLinkFragment.TAG);
        }
        else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the clicked store link with a view intent, or shows an error toast if there is none.
     *
     * @param uri - clicked link uri
     */
    @Override
    public void notifyMessageOpenStoreLinkClicked(String uri) {
        if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            try {
                // With no app to handle the URI, the exception is only logged and nothing is shown
                // to the user.
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                LogCat.stackTrace(TAG, ex);
            }
        }
        else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onMessageDownloadNoChanges() {
        //reload the content of the inline view
        //update messages from session/database
        this.loadInlineMessage();
    }

    @Override
    public void onMessageDownloadSuccessful() {
        //reload the content of the inline view
        //update messages from session/database
        this.loadInlineMessage();
    }

    @Override
    public void onMessageDownloadFailed() {
        //do nothing current inline view is valid
    }


}
