package de.rendavia.mticket.view.draggablelistview;

import android.view.View;

/**
 * Told when a dragged row is dropped on one of the views of the list's action area.
 */
public interface ActionAreaListener {

    /**
     * @param v        the action view the row was dropped on
     * @param position the position of the dropped row in the list
     */
    void onDropped(View v, int position);
}
