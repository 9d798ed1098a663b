/*
 * Builds the favourites list from its fragment layout and drives its drag and drop by hand. setUp
 * loads the layout, gives the DraggableListView a FavouriteListAdapter over three favourites named
 * A, B and C, and points the list's itemList at the same ArrayList so reordering shows up there.
 * It registers listeners for the action area and for hover and order changes, which log into
 * events. Each test starts a drag with the list's long-click listener, then sends MotionEvents
 * built from the on-screen centre of a target view. The expected event log pins the order of
 * listener calls.
 */
package de.rendavia.mticket.view.draggablelistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.buyticket.list.FavouriteListAdapter;
import de.rendavia.mticket.model.product.Favorite;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites list as FavouriteListFragment builds it: its layout, adapter and listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class DraggableListViewTest {

    /**
     * Shared by the adapter and list.itemList, so the tests read the order after a drop straight
     * from it.
     */
    private final ArrayList<Favorite> favourites = new ArrayList<>();
    /**
     * Listener calls in the order they happen; the tests compare its whole toString.
     */
    private final List<String> events = new ArrayList<>();
    private ViewGroup root;
    private DraggableListView<Favorite> list;
    private FavouriteListAdapter adapter;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.ThemeDefault);
        activity.setContentView(R.layout.fragment_favoritelist);
        root = activity.findViewById(android.R.id.content);
        list = (DraggableListView<Favorite>) root.findViewById(R.id.rentero_favorite_listview);
        for (String name : new String[]{"A", "B", "C"}) {
            Favorite favourite = new Favorite();
            favourite.setName(name);
            favourites.add(favourite);
        }
        adapter = new FavouriteListAdapter(activity, favourites);
        list.setAdapter(adapter);
        list.itemList = favourites;
        list.setActionArea((ViewGroup) root.findViewById(R.id.rentero_listview_actions), new ActionAreaListener() {
            @Override
            public void onDropped(View v, int position) {
                events.add("dropped " + v.getId() + " " + position);
            }
        });
        list.setOnDropListener(new DragListener() {
            @Override
            public void updateDragHover(View dragView, boolean insertAtLast) {
                events.add("hover " + insertAtLast);
            }

            @Override
            public void onOrderChanged() {
                events.add("order");
            }
        });
        // Without a measure and layout pass the list has no children and getLocationOnScreen gives
        // no usable positions.
        layout();
    }

    @Test
    public void draggingAFavouriteOverAnotherReordersTheList() {
        // Picks up A at position 0 and drops it on the third child, C, so A ends last: "BCA".
        longPress(0);
        View target = list.getChildAt(2);
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);

        assertEquals("BCA", namesOf(favourites));
        // The adapter must hand out the very objects of the reordered list, not copies in the old
        // order.
        for (int i = 0; i < favourites.size(); i++) {
            assertSame(favourites.get(i), adapter.getItem(i));
        }
        // Two hover pairs, one around the long press and one around the move, then a single order
        // change.
        assertEquals("[hover true, hover false, hover true, hover false, order]", events.toString());
        // The action area is hidden again once the drop ends.
        assertEquals(View.GONE, root.findViewById(R.id.rentero_listview_actions).getVisibility());
    }

    @Test
    public void droppingAFavouriteOnTheDeleteAreaHandsItToThatAction() {
        longPress(1);
        // The action area only appears on the long press, so it is laid out again before its
        // delete view has a size and place.
        assertEquals(View.VISIBLE, root.findViewById(R.id.rentero_listview_actions).getVisibility());
        layout();
        View delete = root.findViewById(R.id.rentero_listview_action_delete);
        touch(MotionEvent.ACTION_UP, delete);

        // A drop on the delete view reports that view's id and the dragged position 1, and no
        // order event follows.
        assertEquals("[hover true, hover false, dropped " + R.id.rentero_listview_action_delete + " 1]",
                events.toString());
        // The list itself stays as it was; removing the item is left to the action listener.
        assertEquals("ABC", namesOf(favourites));
    }

    private void longPress(int position) {
        // Passes position as both position and id; the child at that index is the item only
        // because all three fit on screen from the top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    /**
     * Sends the event to the list at the centre of the target, in the coordinates of the list
     * (getX/getY) and of the screen (getRawX/getRawY).
     */
    private void touch(int action, View target) {
        int[] screen = new int[2];
        target.getLocationOnScreen(screen);
        int[] listScreen = new int[2];
        list.getLocationOnScreen(listScreen);
        // Screen point at the target's centre; setLocation then shifts the list-relative
        // coordinates by the list's own screen position.
        float rawX = screen[0] + target.getWidth() / 2f;
        float rawY = screen[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        event.setLocation(rawX - listScreen[0], rawY - listScreen[1]);
        list.onTouchEvent(event);
    }

    private void layout() {
        // A fixed 480 by 800 screen, measured EXACTLY so all three rows and the action area get
        // sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static String namesOf(List<Favorite> favourites) {
        StringBuilder names = new StringBuilder();
        for (Favorite favourite : favourites) {
            names.append(favourite.getName());
        }
        return names.toString();
    }
}
