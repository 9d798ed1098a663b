/*
 * Presents a list of Category objects in a Spinner, showing each category's name in a single
 * TextView row and using the category id as the item id. getPositionById maps a category id back
 * to a spinner position.
 */
package de.rendavia.mticket.buyticket.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.product.Category;
import de.rentero.mobile.android.R;

import java.util.List;

/**
 * Adapter for {@link android.widget.Spinner} to select {@link Category}s.
 */
public final class CategorySpinnerAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * Kept by reference; getCount, getCategory and getItemId all index straight into this list, so
     * positions must lie in 0..size-1.
     */
    private List<Category> categories;

    public CategorySpinnerAdapter(final Context context,
                                  final List<Category> categories)
    {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount()
    {
        return categories.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return getCategory(position);
    }

    public Category getCategory(final int position)
    {
        return categories.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return categories.get(position).getId();
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent)
    {
        // The row layout's root must be a TextView, because both a recycled convertView and a
        // freshly inflated row are cast to it.
        TextView categoryView = (TextView) convertView;

        if (null == categoryView)
        {
            final LayoutInflater layoutInflater =
                    LayoutInflater.from(context);

            categoryView = (TextView) layoutInflater
                    .inflate(R.layout.rentero_row_spinner_category,
                            parent,
                            false);
        }

        final Category category = getCategory(position);
        categoryView.setText(category.getName());

        return categoryView;
    }

    public int getPositionById(int categoryId)
    {
        // Scans from the last position down, so with duplicate ids the highest matching position
        // wins; it returns -1 when no category has the id or the list is empty.
        for (int i = getCount() - 1; i >= 0; i--)
            if (getCategory(i).getId() == categoryId)
                return i;
        return -1;
    }
}
