/*
 * A long press on a row starts a drag of that position. While dragging, moving over another row
 * takes the dragged entry out of itemList, puts it back at that row's position and has the adapter
 * copy the new order. On lift, the action-area child under the finger, found by screen
 * coordinates, gets the drop; a cancel drops on nothing. The drag listener hears the dragged row's
 * hover turn on and off and, at the end of a drag whose order moved, one onOrderChanged before any
 * drop is reported. The owner sets itemList, and it must be the list the adapter copies from, or
 * the reorder won't show.
 */
package de.rendavia.mticket.view.draggablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list whose rows are dragged after a long press: moving a row over others reorders
 * {@link #itemList}, dropping it on a view of the action area hands it to that action.
 */
public class DraggableListView<T> extends ListView {

    /**
     * The rows in their order; the adapter shows this list.
     */
    public ArrayList<T> itemList;

    private ViewGroup actionArea;
    private ActionAreaListener actionAreaListener;
    private DragListener dragListener;
    /**
     * INVALID_POSITION means no drag is running, and then touches go to the plain list.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * Set by any move during the current drag, so onOrderChanged is called at most once per drag,
     * when it ends.
     */
    private boolean orderChanged;

    public DraggableListView(Context context) {
        super(context);
        init();
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(position);
                // Consuming the long press means no click follows it.
                return true;
            }
        });
    }

    /**
     * The action area shows only during a drag; its children are the drop targets.
     */
    public void setActionArea(ViewGroup actionArea, ActionAreaListener listener) {
        this.actionArea = actionArea;
        this.actionAreaListener = listener;
        // The area stays hidden until a drag starts.
        actionArea.setVisibility(View.GONE);
    }

    public void setOnDropListener(DragListener listener) {
        this.dragListener = listener;
    }

    private void startDrag(int position) {
        dragPosition = position;
        orderChanged = false;
        if (actionArea != null) {
            actionArea.setVisibility(View.VISIBLE);
        }
        // A pager around the list must not take the drag for a swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        hover(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a drag every event is consumed, so the list neither scrolls nor clicks.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // pointToPosition takes coordinates relative to the list.
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != dragPosition && itemList != null) {
                    // The hover is turned off before the move, because after the refresh the row
                    // view at the old position shows a different entry.
                    hover(false);
                    // Example: with A B C D, dragging index 0 over index 2 removes A (B C D) and
                    // adds it at 2 (B C A D), so A sits at the new dragPosition.
                    itemList.add(position, itemList.remove(dragPosition));
                    dragPosition = position;
                    orderChanged = true;
                    ListAdapter adapter = getAdapter();
                    if (adapter instanceof DraggableListAdapter) {
                        ((DraggableListAdapter<?>) adapter).refreshItems();
                    }
                    hover(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Raw screen coordinates are used because the action views are located by their
                // position on the screen.
                endDrag(actionViewAt(ev.getRawX(), ev.getRawY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops on nothing, but a reorder already made is still reported.
                endDrag(null);
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag(View target) {
        hover(false);
        // Saved before the reset, so the drop names the row's final position after any moves.
        int position = dragPosition;
        dragPosition = INVALID_POSITION;
        if (actionArea != null) {
            actionArea.setVisibility(View.GONE);
        }
        if (orderChanged && dragListener != null) {
            dragListener.onOrderChanged();
        }
        if (target != null && actionAreaListener != null) {
            actionAreaListener.onDropped(target, position);
        }
    }

    private void hover(boolean dragging) {
        // The child index is relative to the first visible row; a dragged row scrolled out of
        // sight yields null and no hover is reported.
        View row = getChildAt(dragPosition - getFirstVisiblePosition());
        if (row != null && dragListener != null) {
            dragListener.updateDragHover(row, dragging);
        }
    }

    /**
     * @return the child of the action area under the given screen point, or null
     */
    private View actionViewAt(float rawX, float rawY) {
        if (actionArea == null) {
            return null;
        }
        int[] location = new int[2];
        for (int i = 0; i < actionArea.getChildCount(); i++) {
            View child = actionArea.getChildAt(i);
            child.getLocationOnScreen(location);
            // Right and bottom edges are excluded; the first child in child order that contains
            // the point wins.
            if (rawX >= location[0] && rawX < location[0] + child.getWidth()
                    && rawY >= location[1] && rawY < location[1] + child.getHeight()) {
                return child;
            }
        }
        return null;
    }
}
