/*
 * Renders each Favorite as a row with its name and an optional description line, on top of
 * DraggableListAdapter, which supplies the items and the context. Rows are recycled through a view
 * holder stored as the view's tag, so findViewById runs only when a row is first inflated.
 */
package de.rendavia.mticket.buyticket.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.model.Description;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.view.draggablelistview.DraggableListAdapter;
import de.rentero.mobile.android.R;

import java.util.ArrayList;

/**
 * Adapter for Favourites.
 */
public final class FavouriteListAdapter extends DraggableListAdapter<Favorite>
{
    public FavouriteListAdapter(final Context context, ArrayList<Favorite> customListItems)
    {

        super(context, customListItems);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        Favorite favorite = getItem(position);
        FavouriteViewHolder holder = null;

        // A fresh row builds and tags a holder; a recycled row reuses the holder that was tagged
        // when it was first created.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.fragment_favoritelist_row, parent, false);


            holder = new FavouriteViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.rentero_fav_name);
            holder.descriptionView = (TextView) convertView
                    .findViewById(R.id.rentero_fav_description);

            convertView.setTag(holder);
        } else {
            holder = (FavouriteViewHolder) convertView.getTag();
        }

        // A null favourite leaves the row's views untouched.
        if (favorite != null) {
            if (holder != null) {
                holder.nameView.setText(favorite.getName());
                if (holder.descriptionView != null) {
                    // The description line is shown only when Description.fromFavorite yields
                    // text; otherwise it is set to GONE, and setting VISIBLE in the other branch
                    // keeps a recycled row from staying hidden.
                    final Description description = Description.fromFavorite(favorite);
                    if (description != null && description.getText() != null) {
                        holder.descriptionView.setText(description.getText());
                        holder.descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        holder.descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the two text views of one row between getView calls.
     */
    private final class FavouriteViewHolder {
        TextView nameView;
        TextView descriptionView;
    }

}
