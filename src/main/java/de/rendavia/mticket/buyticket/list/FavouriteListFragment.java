/*
 * Shows the user's saved favourites in a draggable list loaded from FavoriteDao when the view is
 * created. Tapping an entry opens a ProductFragment for that favourite. Dropping an entry on the
 * action area either deletes it after a confirmation dialog or renames it through a text dialog.
 * Reorders and deletions are written back with saveWithPositions in the order the list adapter
 * currently shows, followed by a FavoriteDao change broadcast. The list loaded in onCreateView is
 * passed to the adapter and the list view and is indexed by the action handlers, so none of them
 * can run before the view is created.
 */
package de.rendavia.mticket.buyticket.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.view.draggablelistview.ActionAreaListener;
import de.rendavia.mticket.view.draggablelistview.DragListener;
import de.rendavia.mticket.view.draggablelistview.DraggableListView;
import de.rentero.mobile.android.R;

import java.util.ArrayList;

public class FavouriteListFragment extends BuyFragment
        implements AdapterView.OnItemClickListener,
        ActionAreaListener, DragListener {
    public final static String TAG = "c";
    /**
     * Filled in onCreateView; onDropped bounds-checks positions against it and removes or replaces
     * entries in it.
     */
    ArrayList<Favorite> favourites;
    FavouriteListAdapter adapter;
    /**
     * Created in onCreateView; saveOrder and the dialog handlers use it for every write.
     */
    FavoriteDao favouriteStore;
    private DraggableListView<Favorite> listView;


    public FavouriteListFragment() {
        super();
    }

    public FavouriteListFragment(final CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // Inflate the layout:
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_favoritelist,
                container, false);

        // The layout must contain a DraggableListView with this id; the generic type is not
        // checked by the cast, so the items given to it must be Favorite objects.
        listView = (DraggableListView<Favorite>) layout.findViewById(
                R.id.rentero_favorite_listview);

        View emptyView = layout.findViewById(R.id.rentero_empty_view);
        listView.setEmptyView(emptyView);
        ViewGroup actionArea = layout.findViewById(R.id.rentero_listview_actions);

        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(getActivity().
                getApplicationContext());
        favouriteStore = new FavoriteDao(getActivity(), databaseProvider);
        favourites = favouriteStore.getAllFavorites();

        adapter = new FavouriteListAdapter(getActivity(), favourites);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The list view gets the same ArrayList object the adapter was constructed with.
        listView.itemList = favourites;
        // Registers this fragment for action-area and drop callbacks, which are handled by the
        // listener methods below.
        listView.setActionArea(actionArea, this);
        listView.setOnDropListener(this);

        return layout;
    }

    @Override
    protected void setupNavigation() {
        // Setup the navigation:
        getNavigationController().setNavigationEnabled(false);
        getNavigationController().resetNavigation();
        getNavigationController().invalidateNavigation();
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.favoritetlist, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public boolean isAuthenticationRequired() {
        // Favourites can be opened without authentication.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The favourite is read from the adapter, so the position refers to the displayed order.
        Favorite favorite = adapter.getItem(position);
        ProductFragment fragment = new ProductFragment(getConFragment(), favorite);
        Bundle bundle = fragment.initArguments();
        // Marks the product screen as opened from favourites; the product list adapter opens it
        // with origin "direct" instead.
        bundle.putString("origin", "favourite");
        getEosFragmentManager().showFragment(fragment, ProductFragment.TAG);
    }

    /**
     * Save the current order of the products.
     */
    void saveOrder() {
        // Reads the order from the list view's adapter rather than from favourites, so the
        // displayed order is what gets saved; for example, adapter items [C, A, B] are stored in
        // that order.
        int count = listView.getAdapter().getCount();
        ArrayList<Favorite> mFavoriteList = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            mFavoriteList.add(i, (Favorite) listView.getAdapter().getItem(i));
        }
        // Persists the whole list in one call, then announces the change through the broadcast.
        favouriteStore.saveWithPositions(mFavoriteList);
        FavoriteDao.sendChangeBroadcast(getContext());
    }

    /**
     * Change the highlight state of a list entry.
     *
     * @param dragView     The list entry.
     * @param insertAtLast True to highlight the entry
     */
    @Override
    public void updateDragHover(View dragView, boolean insertAtLast) {
        // Only TextView rows can be highlighted; any other view is logged and ignored.
        if (!(dragView instanceof TextView)) {
            LogCat.e(TAG, "updateDragHover: invalid view: " + dragView);
            return;
        }
        TextView dragTextView = (TextView) dragView;

        // Highlight the drag handle icon of the entry:
        Drawable[] drawables = dragTextView.getCompoundDrawables();
        // Index 0 of getCompoundDrawables is the left drawable, used as the drag handle; a row
        // without one still gets its text colour changed below.
        Drawable handleDrawable = drawables[0];
        if (handleDrawable != null) {
            if (insertAtLast) {
                // Highlighted view
                handleDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            } else {
                // Default view
                handleDrawable.clearColorFilter();
            }
        }

        // Set text color according to highlighted state:
        int attr = R.attr.rentero_text_color_description;
        // Highlighted rows use the theme's primary text colour; other rows use the description
        // colour.
        if (insertAtLast) {
            attr = android.R.attr.textColorPrimary;
        }
        dragTextView.setTextColor(ViewUtils.getThemeColor(getActivity(), attr));

        // Needs to be done to apply the new highlight state:
        dragTextView
                .setCompoundDrawablesWithIntrinsicBounds(handleDrawable, null, null, null);
    }

    /**
     * Process an action area button click.
     *
     * @param v        The action area button view.
     * @param position The position for which to process the action.
     */
    @Override

    public final void onDropped(final View v, final int position) {
        // Process button click:
        if (v != null) {
            int id = v.getId();
            if (id == R.id.rentero_listview_action_delete) {
                // The position is checked against favourites before indexing, so a negative or
                // out-of-range drop position does nothing.
                if (position >= 0 && position < favourites.size()) {
                    final Favorite favorite = favourites.get(position);

                    // Delete a list entry after confirming the delete action:
                    if (favorite != null) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        // The confirmation string is a format pattern that takes the favourite's
                        // name as its argument.
                        alertDialog.setMessage(String.format(
                                mActivity.getResources().getString(R.string.fav_prod_delete_confirm), favorite.getName()));
                        alertDialog.setPositiveButton(getActivity().getString(
                                R.string.dialog_set), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes from the store first, then removes the entry from the
                                // in-memory list and refreshes the adapter before saveOrder
                                // rewrites positions for the remaining entries; deleting the
                                // middle of three favourites leaves two, which are stored in their
                                // new order.
                                favouriteStore.delete(favorite);
                                favourites.remove(favorite);
                                adapter.refreshItems();
                                adapter.notifyDataSetChanged();
                                saveOrder();
                                FavoriteDao.sendChangeBroadcast(getContext());
                            }
                        });
                        // Cancel has no listener, so it only closes the dialog.
                        alertDialog.setNegativeButton(getActivity().getString(
                                R.string.dialog_cancel), null);
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    }
                }
            } else if (id == R.id.rentero_listview_action_rename) {
                if (position >= 0 && position < favourites.size()) {
                    final Favorite favorite = favourites.get(position);


                    // Rename a list entry:
                    if (favorite != null) {
                        final EditText nameEdit = new EditText(getActivity());
                        nameEdit.setText(favorite.getName());

                        AlertDialog.Builder renameAlert = new AlertDialog.Builder(getActivity());
                        renameAlert.setTitle(getActivity().getString(R.string.fav_prod_rename_title));
                        renameAlert.setMessage(getActivity().getString(R.string.fav_prod_rename_text));

                        renameAlert.setView(nameEdit);
                        renameAlert.setPositiveButton(getActivity().getString(R.string.dialog_set),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        // The same Favorite object is renamed in place and updated
                                        // in the store; set() puts it back at its own position, so
                                        // the list length and order stay the same.
                                        favorite.setName(nameEdit.getText().toString());
                                        favouriteStore.update(favorite);
                                        favourites.set(position, favorite);
                                        adapter.notifyDataSetChanged();

                                        FavoriteDao.sendChangeBroadcast(getContext());
                                    }
                                }
                        );
                        renameAlert.setNegativeButton(getActivity().getString(R.string.dialog_cancel),
                                null);
                        // The dialog is created before it is shown so the focus listener below can
                        // reach its window.
                        final Dialog d = renameAlert.create();

                        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(final View view, final boolean hasFocus) {
                                // Whenever the name field gains focus, the soft keyboard is forced
                                // visible for this dialog's window.
                                if (hasFocus) {
                                    d.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                        // The name field is focused only after the dialog is on screen.
                        d.show();
                        ViewUtils.focusEditText(nameEdit);
                    }
                }
            } else {
                // Any other view id dropped on the action area is only logged.
                LogCat.w(TAG, "onDropped: unknown view: " + id);
            }
        }
    }

    @Override
    public void onOrderChanged() {
        // A reorder saves the full current order straight away.
        saveOrder();
    }
}
