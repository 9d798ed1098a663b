/*
 * Builds and maintains the dashboard screen: stacked panels for valid tickets, an expired-tickets
 * entry, top sellers, personal top sellers, categories or products, favourites and one inline
 * message. onCreate creates the ticket repository and starts a silent sync, onCreateView inflates
 * the layout once and caches the panel views, onStart chooses between a forced sync and a download
 * of missing tickets and arms a refresh timer, and onResume reloads the tickets and rebuilds every
 * panel. Between onAttach and onDetach, sync, download, purchase, message and server time
 * callbacks arrive through LibraryManager and ServerTime. These callbacks change the shared
 * ticketMetas list and the ticketSyncing and productSyncing flags, then re-render. Every panel is
 * filled through inflateLayoutBlock, which picks a configurable layout block and returns the area
 * that rows are added to.
 */
package de.rendavia.mticket.fragment.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.MessageActionListener;
import de.rendavia.mticket.MessageDialogPresenter;
import de.rendavia.mticket.MessageDownloadListener;
import de.rendavia.mticket.SessionMessages;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.buyticket.list.FavouriteListFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.RenteroFragmentHost;
import de.rendavia.mticket.dao.CategoryProductRelationDao;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.context.CartContextFragment;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.web.link.WebLinkFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.ticketlist.TicketRowBinder;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.PersonalTopSeller;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The listener interfaces are registered in onAttach and removed in onDetach, so their callbacks
 * reach this fragment only while it is attached.
 */
public class DashboardFragment extends BuyFragment implements RenteroLibraryProductSyncEventListener,
        RenteroLibraryPurchaseEventListener, RenteroLibraryTicketDownloadEventListener,
        RenteroLibraryTicketSyncEventListener2, RenteroFragmentHost, MessageActionListener, MessageDownloadListener {

    /**
     * Log tag passed to LogCat in this class.
     */
    public static final String TAG = "a";

    // Bundle Key
    public static final String PURCHASE_INTERRUPTED_KEY = DashboardFragment.class.getName() + "key_purchase_interrupted";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    /**
     * Layout views.
     */
    private ThemeButton showTicketListButton;

    /**
     * Cached across onCreateView calls so the layout is inflated and the panel references are
     * looked up only once per instance.
     */
    private View rootView;
    /**
     * Loading view, visible only while a product sync runs, as set by updateSyncIndicators and the
     * refresh menu item.
     */
    private View emptyView;
    /**
     * Empty-state text; the product sync callbacks show it and updateProductLists hides it again
     * when at least one category exists.
     */
    private View emptyTextView;
    /**
     * Confirmation dialog created in onPurchaseFinished; kept as a field so
     * onAllTicketDownloadsFinished and onDestroy can dismiss it.
     */
    private ProgressDialog purchaseDialog;
    /**
     * Access to the stored tickets.
     */
    private TicketRepository ticketMetaRepository;

    /**
     * Tickets that should be shown on the dashboard.
     */
    private List<BaseTicketMeta> ticketMetas = new ArrayList<BaseTicketMeta>();

    /**
     * Set when a purchase was interrupted.
     */
    private boolean purchaseInterrupted = false;

    /**
     * Flag that indicates if tickets are currently synced.
     */
    private boolean ticketSyncing = false;

    /**
     * Flag that indicates if products are currently synced.
     */
    private boolean productSyncing = false;

    /**
     * Flag that indicates if a tickets sync is needed.
     */
    private boolean needsSync;

    /**
     * MessagesPanel.
     */
    private LinearLayout messagesPanel;

    /**
     * TicketPanel.
     */
    private FrameLayout ticketListPanel;

    /**
     * TicketPanelBg.
     */
    private FrameLayout ticketListPanelBg;

    /**
     * OldProductsPanel.
     */
    private FrameLayout oldProductsPanel;

    /**
     * Topseller panel.
     */
    private FrameLayout topSellerPanel;

    /**
     * Personal topseller panel.
     */
    private FrameLayout personalTopSellerPanel;

    /**
     * All products panel.
     */
    private FrameLayout allProductsPanel;

    /**
     * Webview products panel.
     */
    private FrameLayout webviewProductsPanel;

    /**
     * Credits panel.
     */
    private FrameLayout creditsPanel;

    /**
     * Favourites panel.
     */
    private FrameLayout favouritesPanel;

    /**
     * At most one pending timer: scheduleRefresh cancels the previous one before creating a new
     * one.
     */
    private Timer refreshTimer;
    private Button voucherButton;
    private Button journeyPlannerButton;

    /**
     * Public no-argument constructor that the framework uses when it re-creates the fragment;
     * arguments stay unset, which onCreateView tolerates by checking getArguments for null.
     */
    public DashboardFragment() {
    }

    /**
     * Makes sure an arguments Bundle exists, so flags such as PURCHASE_INTERRUPTED_KEY can be
     * stored in it before the fragment is shown.
     */
    public DashboardFragment(CartContextProvider cartContextProvider) {
        super(cartContextProvider);

        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before syncTickets, which asks this repository for unsynced tickets; swapping
        // the two lines would dereference a null field.
        ticketMetaRepository = new TicketRepository(getActivity(), DatabaseProvider.getInstance(getActivity()));
        // Silent and not forced; it starts nothing when there are no unsynced tickets and no
        // logged-in session with credentials.
        syncTickets(true, false); // when activity is recreated - > start ticket sync
        setHasOptionsMenu(true);
        // Not retained, so every re-created instance runs the onCreate sync again and rebuilds its
        // own repository.
        setRetainInstance(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-renders the ticket rows from the current ticketMetas without reloading them from the
        // repository.
        updateTicketViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class result is ignored; the cached rootView is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the first call inflates the layout and looks up the views; later calls reuse the
        // cached hierarchy and references.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

            messagesPanel   = (LinearLayout) rootView.findViewById(R.id.messages_panel);
            ticketListPanel = (FrameLayout) rootView.findViewById(R.id.ticket_list_panel);
            ticketListPanelBg = (FrameLayout) rootView.findViewById(R.id.ticket_list_panel_bg);
            showTicketListButton = (ThemeButton) rootView.findViewById(R.id.rentero_show_ticketlist);
            creditsPanel = (FrameLayout) rootView.findViewById(R.id.credits_panel);   // Credits are not shown on the dashboard!
            topSellerPanel = (FrameLayout) rootView.findViewById(R.id.top_seller_panel);
            personalTopSellerPanel = (FrameLayout) rootView.findViewById(R.id.personal_top_seller_panel);
            allProductsPanel = (FrameLayout) rootView.findViewById(R.id.all_products_panel);
            emptyView = rootView.findViewById(R.id.empty);
            emptyTextView = rootView.findViewById(R.id.empty_text);
            webviewProductsPanel = (FrameLayout) rootView.findViewById(R.id.webview_products_panel);
            favouritesPanel = (FrameLayout) rootView.findViewById(R.id.favourites_panel);
            oldProductsPanel = (FrameLayout) rootView.findViewById(R.id.old_products_panel);
            voucherButton = (Button) rootView.findViewById(R.id.rentero_dashboard_voucher_button);
            journeyPlannerButton = (Button) rootView.findViewById(R.id.rentero_dashboard_journey_planner_button);
        }

        // Re-read every time the view is created; a missing key yields false.
        if (getArguments() != null) {
            purchaseInterrupted = getArguments().getBoolean(PURCHASE_INTERRUPTED_KEY, false);
        }

        return rootView;
    }

    /**
     * Refills the same list instance in place, keeping only the valid tickets, so code that holds
     * this list sees the new contents.
     */
    private void reloadTicketMetas() {
        ticketMetas.clear();
        ticketMetas.addAll(ticketMetaRepository.getValidTicketMetas());
    }

    /**
     * The null check covers message callbacks that arrive before onCreateView has cached the
     * panel.
     */
    private void updateMessagesPanel() {
        if (messagesPanel == null) {
            return;
        }

        SessionMessages sessionMessages = SessionMessages.getInstance();
        // Only messages that SessionMessages matches to the "inline_dashboard" key are considered.
        List<InlineMessage> inlineMessages = sessionMessages.filterMessages(getContext(), "inline_dashboard");

        // Both a null list and an empty list count as no messages and hide the panel.
        boolean hasMessages = inlineMessages != null && inlineMessages.size() != 0;

        if (hasMessages) {
            messagesPanel.setVisibility(View.VISIBLE);

            // only the first inline message is shown
            MessageDialogPresenter message = new MessageDialogPresenter();
            // With this fragment as listener, a cancel click hides the panel and link clicks reach
            // the notifyMessageOpen methods below.
            message.setListener(this);
            message.bindInlineView(getContext(), inlineMessages.get(0), messagesPanel);

        } else {
            messagesPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the valid tickets list, the invalid tickets panel and the personal top seller list.
     */
    private void updateTicketViews() {
        // valid tickets
        final LayoutInflater myInflater = LayoutInflater.from(getContext());
        // With no valid tickets the background placeholder is shown in place of the list panel.
        if (ticketMetas.size() == 0) {
            ticketListPanel.setVisibility(View.GONE);
            ticketListPanelBg.setVisibility(View.VISIBLE);
        }
        else {
            ticketListPanelBg.setVisibility(View.GONE);
            ticketListPanel.setVisibility(View.VISIBLE);
            // Cleared first because this method runs again on every refresh; without it the rows
            // would pile up and repeat.
            ticketListPanel.removeAllViews();
            // false selects the default layout block for the ticket list, with the valid-tickets
            // headline.
            ViewGroup layoutBlock = inflateLayoutBlock(ticketListPanel, getString(R.string.rentero_dashboard_headline_valid_tickets), false);
            for (final BaseTicketMeta ticketMeta : ticketMetas) {
                LogCat.v(TAG, "updateTicketViews ticketMeta=" + ticketMeta);
                View v = myInflater.inflate(R.layout.fragment_ticketlist_row, layoutBlock, false);
                layoutBlock.addView(v);
                // Each row is bound by TicketRowBinder, with "dashboard.ticket" passed as the key
                // for this screen.
                TicketRowBinder.bindTicket(this, TicketRowBinder.createViewHolder(v), ticketMeta, "dashboard.ticket");
            }
        }

        // Counted over all stored tickets, not only the valid ones: with 1 ticket the button is
        // hidden, with 2 or more it opens the list.
        if (ticketMetaRepository.getAllTicketMetas().size() <= 1) {
            showTicketListButton.setVisibility(View.GONE);
        }
        else {
            showTicketListButton.setVisibility(View.VISIBLE);
            showTicketListButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackerRegistry.getTracker().trackButtonEvent("dashboard.valid");
                    // Opens the ticket list on its VALID tab.
                    RenteroLibrary.showTicketListScreen(getActivity(), TicketListTabId.VALID);
                }
            });
        }

        // old products
        oldProductsPanel.removeAllViews();
        ViewGroup layoutBlock;
        // Primary layout block without a headline, holding the single expired-tickets entry.
        layoutBlock = inflateLayoutBlock(oldProductsPanel, null, true);

        LinearLayout entry = (LinearLayout) myInflater.inflate(R.layout.fragment_productlist_category_row_button, layoutBlock, false);
        layoutBlock.addView(entry);

        TextView entryName = (TextView) entry.findViewById(R.id.rentero_product_list_entry_name);

        entryName.setText(getString(R.string.tickoes_dashboard_show_expired_tickets));

        // The entry is the only row in its block, so its divider is hidden.
        entry.findViewById(R.id.rentero_divider).setVisibility(View.GONE);

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerRegistry.getTracker().trackButtonEvent("dashboard.history");
                // Opens the ticket list on its EXPIRED tab.
                RenteroLibrary.showTicketListScreen(getActivity(), TicketListTabId.EXPIRED);
            }
        });

        // Runs last because a non-empty personal list hides the general top seller panel.
        updatePersonalTopSellers();

    }

    /**
     * When the feature is off nothing is changed; otherwise a non-empty personal list replaces the
     * general top sellers and an empty one hides the personal panel. The general panel is not
     * shown again here.
     */
    private void updatePersonalTopSellers() {
        if (BackendConfig.getInstance().isPersonalTopSellerEnabled()) {
            PersonalTopSellerDao dao = new PersonalTopSellerDao(getContext(), DatabaseProvider.getInstance(getContext()));
            final List<PersonalTopSeller> mList = dao.getPersonalTopSellers();
            if(mList.size() > 0){
                topSellerPanel.setVisibility(View.GONE);


                personalTopSellerPanel.setVisibility(View.VISIBLE);
                personalTopSellerPanel.removeAllViews();

                // headline inflation area
                ViewGroup layoutBlock;
                // Primary layout block with the personal top seller headline; the old rows were
                // removed just before.
                layoutBlock  = inflateLayoutBlock(personalTopSellerPanel, getString(R.string.rentero_headline_personal_topseller), true);
                LayoutInflater myInflater = LayoutInflater.from(getContext());

                for(final PersonalTopSeller topSeller : mList){
                    LinearLayout entry = (LinearLayout) myInflater.inflate(R.layout.fragment_productlist_row, layoutBlock, false);
                    layoutBlock.addView(entry);

                    TextView entryName = (TextView) entry.findViewById(R.id.rentero_product_list_entry_name);
                    TextView entryDescription = (TextView) entry.findViewById(R.id.rentero_product_list_entry_description);
                    TextView price = (TextView) entry.findViewById(R.id.rentero_product_list_entry_price);
                    entryName.setText(topSeller.getName());
                    // The description is shown only when it is non-null and non-empty; otherwise
                    // it is set to GONE so the row collapses.
                    if (topSeller.getDescription() != null && !topSeller.getDescription().isEmpty()) {
                        entryDescription.setText(topSeller.getDescription());
                    } else {
                        entryDescription.setVisibility(View.GONE);
                    }
                    // Prices are never shown in these rows.
                    price.setVisibility(View.GONE);

                    entry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RenteroIntentBuilder builder = new RenteroIntentBuilder();
                            TrackerRegistry.getTracker().trackListItemEvent("dashboard.personal_topseller", null);
                            // Opens the product through an intent built from its product id, with
                            // "personal_topseller" passed as origin.
                            Intent intent = builder.privShowProduct(topSeller.getProductId(), "personal_topseller").create(getActivity());
                            // SINGLE_TOP reuses the target activity when it is already on top of
                            // the task instead of starting a second instance.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    });
                }

            } else {
                personalTopSellerPanel.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Rebuilds the top sellers, then applies personal top sellers, then the all-products block:
     * one button per category when there are two or more, the product rows when there is exactly
     * one, and only the headline when there are none. Credits stay hidden.
     */
    private void updateProductLists() {
        BackendConfig.getInstance();
        getContext();
        ViewGroup layoutBlock;
        LayoutInflater myInflater = LayoutInflater.from(getContext());


        {
            // inflate top seller list
            ManifestCleaner manifestCleaner = new ManifestCleaner(getContext(), DatabaseProvider.getInstance(getContext()));
            // The same -98 argument is passed to buildCategoryProductMap below.
            final List<Product> mList = manifestCleaner.getTopSellers(-98);
            // An empty top seller list hides the whole panel, headline included.
            if(mList.size() == 0){
                topSellerPanel.setVisibility(View.GONE);
            }else{

                topSellerPanel.setVisibility(View.VISIBLE);
                // Old rows are removed because the panel is rebuilt on every resume, refresh and
                // product sync.
                topSellerPanel.removeAllViews();

                // headline inflation area
                layoutBlock  = inflateLayoutBlock(topSellerPanel, getString(R.string.rentero_dashboard_headline_topseller), true);

                // cnt finds the last row: with 3 products the divider is hidden only on the third
                // one.
                int cnt = 0;
                for(final Product product : mList){
                    cnt++;

                    LinearLayout entry = (LinearLayout) myInflater.inflate(R.layout.fragment_productlist_row, layoutBlock, false);
                    layoutBlock.addView(entry);

                    TextView entryName = (TextView) entry.findViewById(R.id.rentero_product_list_entry_name);
                    TextView entryDescription = (TextView) entry.findViewById(R.id.rentero_product_list_entry_description);
                    TextView price = (TextView) entry.findViewById(R.id.rentero_product_list_entry_price);
                    entryName.setText(product.getName());
                    if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                        entryDescription.setText(product.getDescription());
                    } else {
                        entryDescription.setVisibility(View.GONE);
                    }


                    BackendConfig.getInstance();
                    Backend.getProductPriceText();
                    // Prices are cleared and hidden for every top seller row.
                    price.setText("");
                    price.setVisibility(View.GONE);


                    entry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int productId = product.getId();
                            TrackerRegistry.getTracker().trackListItemEvent("dashboard.topseller",
                                    null);
                            // The product screen replaces the dashboard through the activity's
                            // fragment manager, with "direct" passed as origin.
                            ProductFragment productFragment = new ProductFragment(getContextFragment(), productId, null);
                            productFragment.initArguments().putString("origin", "direct");
                            mActivity.getEosFragmentManager().replaceFragment(productFragment, ProductFragment.TAG);
                        }
                    });

                    if(cnt == mList.size()){
                        entry.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
                    }
                }

            }



        }

        updatePersonalTopSellers();

        // The all-products block is shown in every case, even when the map below is empty.
        allProductsPanel.setVisibility(View.VISIBLE);
        allProductsPanel.removeAllViews();
        layoutBlock = inflateLayoutBlock(allProductsPanel, getString(R.string.rentero_dashboard_headline_all_products), true);

        CategoryProductRelationDao dao = new CategoryProductRelationDao(getContext(), DatabaseProvider.getInstance(getContext()));
        // LinkedHashMap keeps insertion order, so categories appear in the order the DAO built
        // them.
        LinkedHashMap<Category, List<Product>> manifest = dao.buildCategoryProductMap(-98, false);
        // Two or more categories: one button per category, each opening that category's product
        // list.
        if(manifest.size() > 1 ){
            //categories
            emptyTextView.setVisibility(View.GONE);
            int cnt = 0;

            for(final Category category: manifest.keySet()){
                LinearLayout entry = (LinearLayout) myInflater.inflate(R.layout.fragment_productlist_category_row_button, layoutBlock, false);
                layoutBlock.addView(entry);

                TextView entryName = (TextView) entry.findViewById(R.id.rentero_product_list_entry_name);
                entryName.setText(category.getName());
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackerRegistry.getTracker().trackListItemEvent("dashboard.category", null);
                        final Bundle args = new Bundle();
                        // Action and category id go into a Bundle that LibraryManager dispatches;
                        // the cast requires the hosting activity to be a RenteroActivity.
                        args.putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", RenteroLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
                        args.putInt("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY_ID", category.getId());
                        LibraryManager.dispatchAction((RenteroActivity) getActivity(), args, false);
                    }
                });
                cnt++;
                // Divider hidden on the last category row, for example the fourth of four.
                if(cnt == manifest.size()){
                    // hide divider
                    entry.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
                }
            }
        }else if(manifest.size() == 1){
            // single category: list its products

            emptyView.setVisibility(View.GONE);
            // With exactly one category, products are listed directly and both empty-state views
            // are hidden.
            emptyTextView.setVisibility(View.GONE);

            // The map is built again with the same arguments and walked by its product lists; with
            // one category that is a single list.
            final LinkedHashMap<Category, List<Product>> categoryFavouritesMap = new CategoryProductRelationDao(getContext(),
                    DatabaseProvider.getInstance(getContext())).buildCategoryProductMap(-98, false);


            // cnt counts rows across the lists and is compared with the current list's size; with
            // the single list of 4 products, the fourth row loses its divider.
            int cnt = 0;
            for (final List<Product> mList : categoryFavouritesMap.values()) {
                // An empty product list adds no rows, leaving only the headline.
                if(mList.size() > 0){
                    for(final Product product : mList){


                        LinearLayout entry = (LinearLayout) myInflater.inflate(R.layout.fragment_productlist_row, layoutBlock, false);
                        layoutBlock.addView(entry);

                        TextView entryName = (TextView) entry.findViewById(R.id.rentero_product_list_entry_name);
                        TextView entryDescription = (TextView) entry.findViewById(R.id.rentero_product_list_entry_description);
                        TextView price = (TextView) entry.findViewById(R.id.rentero_product_list_entry_price);

                        entryName.setText(product.getName());
                        if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                            entryDescription.setText(product.getDescription());
                        } else {
                            entryDescription.setVisibility(View.GONE);
                        }

                        BackendConfig.getInstance();
                        Backend.getProductPriceText();
                        price.setText("");
                        price.setVisibility(View.GONE);

                        entry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackerRegistry.getTracker().trackListItemEvent("dashboard.product", null);
                                // Same navigation as a top seller row, tracked under
                                // "dashboard.product".
                                ProductFragment productFragment = new ProductFragment(getContextFragment(), product.getId(), null);
                                productFragment.initArguments().putString("origin", "direct");
                                mActivity.getEosFragmentManager().replaceFragment(productFragment, ProductFragment.TAG);
                            }
                        });
                        cnt++;
                        if(cnt == mList.size()){
                            // hide divider
                            entry.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
                        }
                    }
                }

            }




        }

        BackendConfig.getInstance();
        Backend.isWebviewProductsEnabled();

        // Hidden on every rebuild of the product lists.
        creditsPanel.setVisibility(View.GONE);

    }


    /**
     * Returns the inflation area of a layout block with the given headline.
     *
     * @param parent the view the layout block is added to
     * @param headline the headline, or null for none
     * @param groupChildren whether the primary or the default layout block is used
     * @return the area the entries are inflated into
     */
    private ViewGroup inflateLayoutBlock(ViewGroup parent, CharSequence headline, boolean groupChildren) {
        // get custom layoutBlock
        String layoutName;

        // Chooses between the primary and the default layout name from BackendConfig.
        if(groupChildren){
            layoutName = BackendConfig.getInstance().getPrimaryLayoutName();
        }else{
            layoutName = BackendConfig.getInstance().getDefaultLayoutName();
        }
        // Resolves the configured name to a layout id at runtime; 0 means no such layout exists,
        // so the built-in default block is used.
        int resId = ResourceUtils.getResourceId(getResources(), layoutName, "layout");
        if (resId == 0) {
            // fallback layoutBlock_Default
            resId = ResourceUtils.getResourceId(getResources(), "rentero_layoutblock_default", "layout");
        }

        // Reuses a child whose id equals the layout id; when there is none, as after the caller's
        // removeAllViews, a fresh block is inflated and appended.
        ViewGroup rootView = (ViewGroup) parent.findViewById(resId);

        if (rootView == null) {
            LayoutInflater myInflater = LayoutInflater.from(getContext());
            rootView = (ViewGroup) myInflater.inflate(resId, null, false);
            parent.addView(rootView);
        }

        // inflate product items into symbolic inflation area, keep headline
        ViewGroup layoutBlock = (ViewGroup) rootView.findViewById(R.id.rentero_layoutblock_inflation_area);

        // inflate headline into symbolic headline area
        ViewGroup headLineLayout = (ViewGroup) rootView.findViewById(R.id.rentero_layoutblock_headLine);
        // A null headline leaves the headline area as it is.
        if (headline != null) {
            // headline
            layoutName = BackendConfig.getInstance().getPrimaryLayoutName() + "_headline";
            resId = ResourceUtils.getResourceId(getResources(), layoutName, "layout");
            if (resId == 0) {
                // fallback
                resId = ResourceUtils.getResourceId(getResources(), "rentero_layoutblock_default_headline", "layout");
            }
            // Same reuse check as for the block; a new headline is inserted at index 0 so it comes
            // before any other child of the headline area.
            AppCompatTextView headLine = (AppCompatTextView) headLineLayout.findViewById(resId);
            if (headLine == null) {
                headLine = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(resId, null, false);
                headLineLayout.addView(headLine, 0);
            }
            headLine.setText(headline);
        }

        // Callers add their rows to this inflation area, not to the block root.
        return layoutBlock;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden here; updateSyncIndicators shows it again once a sync is running.
        getNavigationController().setSyncIndicatorVisible(false);

        // sync if a purchase was interrupted or a sync is due, unless a background sync is running
        MobileShopSession.getAuthType(getContext());
        // Only acts when there are unsynced local tickets or the user is logged in; otherwise no
        // sync starts and no refresh timer is set.
        if (ticketMetaRepository.hasUnsyncedTickets() || MobileShopSession.isLoggedIn(getContext())) {
            // Whether the background ticket sync service is running, checked with the application
            // context.
            boolean isRunning = TicketSyncService.isRunning(getActivity().getApplicationContext());
            // Forced sync only when a purchase was interrupted or ServerTime reports a sync due,
            // and no service sync runs; for example, an interrupted purchase during a service sync
            // goes to the download branch, which also starts nothing while the service runs.
            if ((purchaseInterrupted || ServerTime.isSyncDue(getActivity().getApplicationContext()))
                    && !isRunning) {
                syncTickets(true, true);
            } else {
                // only request download of tickets that currently are not downloaded
                startTicketSyncIfIdle();
            }
            // Navigation is refreshed and the refresh timer armed on every start that passes the
            // check above.
            getNavigationController().invalidateNavigation();
            scheduleRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Button text is set again on every resume.
        voucherButton.setText(getContext().getString(R.string.button_product_voucher_button));

        // A pending sync request is served as a silent, forced sync.
        if (needsSync) {
            syncTickets(true, true);
        }

        // Order matters: tickets are reloaded before they are rendered, and product lists come
        // after tickets so both passes end with the personal top seller state.
        reloadTicketMetas();
        updateMessagesPanel();
        updateTicketViews();
        updateProductLists();

        BackendConfig.getInstance();
        Backend.isJourneyPlannerEnabled();
        LibraryManager.getJourneyPlannerIntent();
        BackendConfig.getInstance();
        Backend.isJourneyPlannerButtonEnabled();

        // The favourites entry is rebuilt only when the feature is on; otherwise the panel keeps
        // the visibility its layout gives it.
        if (BackendConfig.getInstance().isFavouritesEnabled()) {
            favouritesPanel.setVisibility(View.VISIBLE);
            favouritesPanel.removeAllViews();
            LayoutInflater myInflater = LayoutInflater.from(getContext());
            ViewGroup layoutBlock;
                // Primary layout block without a headline, holding the single favourites entry.
                layoutBlock = inflateLayoutBlock(favouritesPanel, null, true);


            LinearLayout entry = (LinearLayout) myInflater.inflate(R.layout.fragment_productlist_category_row_button, layoutBlock, false);
            layoutBlock.addView(entry);

            TextView entryName = (TextView) entry.findViewById(R.id.rentero_product_list_entry_name);

            entryName.setText(getString(R.string.tickoes_dashboard_favourites));

            // Single entry in its block, so its divider is hidden.
            entry.findViewById(R.id.rentero_divider).setVisibility(View.GONE);


            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerRegistry.getTracker().trackButtonEvent("dashboard.favourites");
                    // The favourites list replaces the dashboard through the activity's fragment
                    // manager.
                    FavouriteListFragment frag = new FavouriteListFragment(getContextFragment());
                    mActivity.getEosFragmentManager().replaceFragment(frag, FavouriteListFragment.TAG);
                }
            });

        }

        BackendConfig.getInstance();
        getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Six registrations; onDetach removes the same six, and the two lists must stay paired so
        // no callback reaches a detached fragment.
        LibraryManager.addPurchaseListener(this);
        LibraryManager.addTicketSyncListener(this);
        LibraryManager.addTicketDownloadListener(this);
        LibraryManager.addProductSyncListener(this);
        LibraryManager.addMessageDownloadListener(this);
        ServerTime.addListener(this);
    }

    @Override
    public void onDetach() {
        // Listeners are removed before super.onDetach, while the fragment is still attached.
        LibraryManager.removePurchaseListener(this);
        LibraryManager.removeTicketSyncListener(this);
        LibraryManager.removeTicketDownloadListener(this);
        LibraryManager.removeProductSyncListener(this);
        LibraryManager.removeMessageDownloadListener(this);
        ServerTime.removeListener(this);
        super.onDetach();
    }

    @Override
    public void onStop() {
        // Keeps the action bar sync indicator from staying visible after the screen stops.
        getNavigationController().setSyncIndicatorVisible(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity goes away leaks its window, so it is dismissed
        // first.
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            purchaseDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The refresh item of this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh starts a non-silent, forced ticket sync, then a manifest sync whose return value
        // becomes productSyncing.
        if (item.getItemId() == R.id.action_refresh) {
            // start sync tickets
            syncTickets(false, true);
            // start product sync
            productSyncing = LibraryManager.syncManifest(getActivity(), false, true);
            // The loading view is shown only while the manifest sync runs; the empty text stays
            // hidden until a product sync callback shows it.
            if (!productSyncing) {
                emptyView.setVisibility(View.GONE);
            }
            else {
                emptyView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
            }
            // Shows the action bar indicator when either sync is running.
            updateSyncIndicators();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Schedules a timeout to refresh screen after time of next inactive ticket will be reached
     */
    private void scheduleRefresh() {
        // Cancelling first keeps a single timer, even though each run schedules the next one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // java.util.Timer runs its task on its own background thread, so the UI work below is
        // posted with runOnUiThread.
        refreshTimer = new Timer();
        Date refreshTime = nextRefreshTime();

        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The fragment may be detached when the timer fires; then the run is skipped and
                // no follow-up is scheduled.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Reloads and re-renders, then schedules again from the new list, which
                        // keeps the refresh running while the fragment lives.
                        reloadTicketMetas();
                        updateTicketViews();

                        // schedule next refresh
                        scheduleRefresh();
                    }
                });
            }

        }, refreshTime);

    }

    /**
     * Returns the earliest next period start among valid tickets, capped at one day from now: at
     * 10:00 with one ticket whose period starts at 14:00 the result is 14:00, and with no tickets
     * it is 10:00 the next day.
     */
    private Date nextRefreshTime() {
        // default is one day from now
        Calendar defaultRefreshTime = Calendar.getInstance(Locale.getDefault());
        defaultRefreshTime.add(Calendar.DATE, 1);
        long defaultTime = defaultRefreshTime.getTimeInMillis();

        long nextRefreshTime = defaultTime;
        // search sooner time slots
        for (BaseTicketMeta t : ticketMetas) {
            // Arguments are passed as given; a time already in the past makes Timer run the task
            // immediately.
            long time = t.getNextPeriodBegin(getActivity(), 0, true);
            if (time < nextRefreshTime) {
                nextRefreshTime = time;
            }
        }

        return new Date(nextRefreshTime);
    }

    /**
     * Initiates synchronisation of local and remote purchases.
     *
     * @return true if tickets are being synced
     */
    private boolean syncTickets(final boolean silentMode, final boolean forceSync) {
        // The result of this call is not used.
        MobileShopSession.getAuthType(getContext());

        // && binds tighter than ||, so this reads: unsynced tickets, or credentials stored and
        // logged in.
        if (ticketMetaRepository.hasUnsyncedTickets()
                || MobileShopSession.hasCredentials(getContext())
                && MobileShopSession.isLoggedIn(getContext())) {
            // ticketSyncing changes only when a sync is attempted; otherwise the previous value is
            // kept and returned.
            this.ticketSyncing = LibraryManager.syncTickets(getActivity(), silentMode, false, forceSync);
        }
        // Runs even when no sync was started, and also from onCreate before the views exist, which
        // is why updateSyncIndicators checks for null.
        updateSyncIndicators();
        return ticketSyncing;
    }

    /**
     * Starts the download of all tickets unless a ticket sync is running.
     *
     * @return true if requested download
     */
    private boolean startTicketSyncIfIdle() {
        // Downloads are requested only when the ticket sync service is not running; false is
        // returned otherwise.
        if (!TicketSyncService.isRunning(getActivity())) {
            return LibraryManager.downloadAllTickets(getActivity());
        }
        return false;
    }

    /**
     * Updates indicator views. For tickets this is the ActionBar, for products this is the loading view at the bottom
     * of the screen.
     */
    private void updateSyncIndicators() {
        // tickets (Action Bar)
        if (getNavigationController() != null) {
            // Visible while tickets or products are syncing.
            getNavigationController().setSyncIndicatorVisible(ticketSyncing || productSyncing);
        }
        // products
        if (emptyView != null) {
            // The loading view mirrors productSyncing; the null check covers calls made from
            // onCreate before onCreateView.
            if (!productSyncing) {
                emptyView.setVisibility(View.GONE);
            }
            else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setupNavigation() {
        // Sets this screen's title, shows the navigation with back navigation off, then refreshes
        // it.
        getNavigationController().setTitle(R.string.headline_dashboard);
        getNavigationController().showNavigation();
        getNavigationController().setBackNavigationEnabled(false);
        getNavigationController().updateNavigation();
    }

    @Override
    public void onTicketMetaDownloadStarted(int numTickets) {

    }

    /**
     * Notify tickets have been synched.
     */
    @Override
    public void onTicketSyncFinished(boolean success) {
        // Both flags are cleared whether the sync succeeded or not.
        purchaseInterrupted = false;
        needsSync = false;

        // Re-renders from the current ticketMetas only on success; the list is not reloaded here.
        if (success) {
            updateTicketViews();
        }
        // start download of (all) tickets
        this.ticketSyncing = false;
        updateSyncIndicators();

        // The download follows the sync unless the sync service is still running.
        startTicketSyncIfIdle();
    }

    /**
     * Notify that an error occurred during ticket sync.
     *
     * @param status
     *            response status from webservice
     */
    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        // A null status is only logged; the rest of the handling still runs.
        if (status == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }

        // purchase was interrupted: tell the user the sync after the purchase failed
        if (purchaseInterrupted) {
            String title = getActivity().getString(R.string.error_network_unreachable_title);
            String message = getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseInterrupted = false;
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Every failure re-renders the tickets and clears the ticket sync state.
        updateTicketViews();
        this.ticketSyncing = false;
        updateSyncIndicators();
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> purchaseIds) {
        // Re-renders from the current ticketMetas without reloading.
        updateTicketViews();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus responseStatus, List<String> purchaseIds) {

    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // Clears the flag and reloads valid tickets from the repository before re-rendering.
        this.ticketSyncing = false;
        reloadTicketMetas();
        updateTicketViews();

    }

    @Override
    public void onPurchaseFinished() {
        // Returns early without a context, which the dialog and resources below need.
        if (getContext() == null) {
            return;
        }
        BackendConfig.getInstance();
        getContext();
        // Reloaded so the purchased ticket shows up on the dashboard.
        reloadTicketMetas();
        updateTicketViews();
        BackendConfig.getInstance();
        Backend.notifyPurchaseFinished();

        // Stored in the field so onAllTicketDownloadsFinished and onDestroy can dismiss it.
        purchaseDialog = new ProgressDialog(getContext());
        String title = getResources().getString(R.string.dialog_purchase_Confirmation_title);
        String msg = getResources().getString(R.string.dialog_purchase_Confirmation_message);
        purchaseDialog.setTitle(title);
        purchaseDialog.setMessage(msg);
        // Not cancellable: only its button, download completion or onDestroy closes it.
        purchaseDialog.setCancelable(false);
        purchaseDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_set), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        purchaseDialog.show();
        // Looked up after show, because ProgressDialog creates its views when it is first shown.
        ProgressBar progressBar = (ProgressBar) purchaseDialog.findViewById(android.R.id.progress);

        // The spinner is replaced by the accept icon, sized to the spinner's bounds.
        Drawable accept = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_action_accept_dark);
        accept.setBounds(progressBar.getIndeterminateDrawable().getBounds());
        progressBar.setIndeterminateDrawable(accept);

        // Starts downloading the purchased tickets unless a ticket sync is running.
        startTicketSyncIfIdle();
    }

    @Override
    public void onPurchaseInterrupted() {
        // Read by onStart and onTicketSyncFailed; cleared when a sync finishes or the failure
        // dialog is confirmed.
        purchaseInterrupted = true;
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        // Only the first ticket with this purchase id is updated; ids not in ticketMetas, such as
        // expired tickets, change nothing. Flags go to: template false, loading true, no error.
        for (BaseTicketMeta ticket : ticketMetas) {
            if (ticket.getPurchaseId().equals(purchaseId)) {
                ticket.setTemplate(false);
                ticket.setLoading(true);
                ticket.setDownloadError(false);
                updateTicketViews();
                break;
            }
        }

    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        for (BaseTicketMeta ticket : ticketMetas) {
            if (ticket.getPurchaseId().equals(purchaseId)) {
                // The stored meta is read again so the downloaded parameters can be copied onto
                // the displayed entry.
                TicketRepository ticketRepository = new TicketRepository(getActivity(), DatabaseProvider.getInstance(getActivity()));
                BaseTicketMeta ticketMeta = ticketRepository.getTicketMeta(purchaseId);
                // Parameters are copied only when non-null; otherwise the entry keeps its current
                // ones.
                if (ticketMeta.getParameters() != null) {
                    ticket.setParameters(ticketMeta.getParameters());
                }
                // Finished state: template true, loading false, no error.
                ticket.setTemplate(true);
                ticket.setLoading(false);
                ticket.setDownloadError(false);
                BackendConfig.getInstance();
                Backend.notifyTicketDownloaded();
                updateTicketViews();
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int errorCode) {
        for (BaseTicketMeta ticket : ticketMetas) {
            if (ticket.getPurchaseId().equals(purchaseId)) {
                // Failed state: template false, loading false, error true; the row shows it on the
                // next render.
                ticket.setTemplate(false);
                ticket.setLoading(false);
                ticket.setDownloadError(true);
                updateTicketViews();
                break;
            }
        }
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // All downloads done, so the purchase confirmation dialog is closed if it is still
        // showing.
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            purchaseDialog.dismiss();
        }
        // ticket template changed -> update validity/timeframes
        scheduleRefresh();
        // Personal top sellers are rebuilt after downloads, alongside the rescheduled validity
        // refresh.
        updatePersonalTopSellers();
    }

    /**
     * Delegates to the host activity; product and favourites screens opened here receive this
     * context fragment.
     */
    public final CartContextFragment getContextFragment() {
        return super.mActivity.getContextFragment();
    }

    @Override
    public void onProductSyncFinished() {
        // The empty text is shown first; updateProductLists hides it again when at least one
        // category exists, so with 3 categories it ends up hidden.
        emptyTextView.setVisibility(View.VISIBLE);
        productSyncing = false;
        updateProductLists();
        updateSyncIndicators();
    }

    @Override
    public void onProductSyncFailed(int errorCode) {
        // Same handling as success: the lists are rebuilt from whatever the database now holds.
        emptyTextView.setVisibility(View.VISIBLE);
        productSyncing = false;
        updateProductLists();
        updateSyncIndicators();
    }

    @Override
    public CartContextProvider getConFragment() {
        // Returns the same context fragment as getContextFragment.
        return mActivity.getContextFragment();
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Reports that this fragment needs no authentication.
        return false;
    }

    @Override
    public void notifyMessageFullscreenDialogCancelClick() {

    }

    @Override
    public void notifyMessageInlineDialogCancelClick() {
        // Hidden only until the next updateMessagesPanel, which shows it again while the filter
        // still returns a message.
        if (messagesPanel != null) {
            messagesPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyMessageOpenWebLinkClicked(String link) {

        // A null link shows an error toast instead of opening anything.
        if (link != null) {
            if (getActivity() instanceof RenteroActivity) {
                RenteroActivity renteroActivity = (RenteroActivity) getActivity();
                String title = renteroActivity.getResources().getString(R.string.headline_information);

                // Added through addFragment with the information headline as title, unlike the
                // product screens, which use replaceFragment.
                WebLinkFragment webLinkFragment = new WebLinkFragment(link, title);
                renteroActivity.getEosFragmentManager().addFragment(webLinkFragment, null, true, WebLinkFragment.TAG);
            } else {
                // Opening a web link requires a RenteroActivity host; any other host raises this
                // exception.
                throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
            }

        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void notifyMessageOpenStoreLinkClicked(String link) {

        if (link != null) {
            // ACTION_VIEW with the parsed link lets the system pick an app for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can handle the link, so a toast is shown in place of the exception.
                Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMessageDownloadSuccessful() {
        // New messages re-evaluate the inline panel.
        updateMessagesPanel();
    }

    @Override
    public void onMessageDownloadFailed() {
    }

    @Override
    public void onMessageDownloadNoChanges() {
        // Also refreshes the panel, which picks up a message that was filtered out before; a
        // failed download leaves the panel as it is.
        updateMessagesPanel();
    }

    /**
     * Callback interface for refreshing.
     */
    @Override
    public final void refresh() {
        // update only when fragment is visible
        if (isResumed()) {
            // Same rebuild order as onResume, without the pending sync check and the favourites
            // entry.
            reloadTicketMetas();
            updateMessagesPanel();
            updateTicketViews();
            updateProductLists();
        }
    }
}
