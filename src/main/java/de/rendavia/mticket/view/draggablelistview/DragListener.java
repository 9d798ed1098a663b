package de.rendavia.mticket.view.draggablelistview;

import android.view.View;

/**
 * Follows a drag in a {@link DraggableListView}.
 */
public interface DragListener {

    /**
     * @param dragView     the row being dragged
     * @param insertAtLast true while the row is dragged, false when it is let go
     */
    void updateDragHover(View dragView, boolean insertAtLast);

    /**
     * The rows were dropped in a new order; the list holds that order.
     */
    void onOrderChanged();
}
