package de.rendavia.mticket.view.draggablelistview;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a {@link DraggableListView}. It shows a copy of the given list; after the list has
 * changed (a row moved, added or removed) {@link #refreshItems()} takes its order over.
 */
public abstract class DraggableListAdapter<T> extends ArrayAdapter<T> {

    private final List<T> items;

    public DraggableListAdapter(Context context, ArrayList<T> items) {
        super(context, 0, new ArrayList<>(items));
        this.items = items;
    }

    public void refreshItems() {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }
}
