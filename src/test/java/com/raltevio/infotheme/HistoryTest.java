/*
 * Robolectric tests of the history screen and the logged-in screen. The LoginHistory tests store
 * two entries first, then check the rows shown, the home button, and swipe-to-remove in both the
 * list and the store. The LoggedIn test checks that the already_logged extra decides whether the
 * token-updated Snackbar shows, and which screen each button opens.
 */
package com.raltevio.infotheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.raltevio.infotheme.lib.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

    private RecyclerView storedList() {
        db.insert("https://a.example/login", "ta");
        db.insert("https://b.example/login", "tb");
        // The rows are inserted before the activity is built, so the activity reads both of them
        // when it starts.
        RecyclerView list = Robolectric.buildActivity(LoginHistory.class).setup().get().findViewById(R.id.recycler_view);
        // Without a measure and layout pass the RecyclerView has no child rows to inspect.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void listsEachStoredEntryWithSiteAndTime() {
        RecyclerView list = storedList();
        assertEquals(2, list.getChildCount());
        TextView site = list.getChildAt(1).findViewById(R.id.site);
        TextView time = list.getChildAt(1).findViewById(R.id.timestamp);
        assertEquals("https://b.example/login", site.getText().toString());
        // The database is new, so ids start at 1 and id 2 is b, the entry shown in child 1.
        assertEquals(db.get(2).getTimestamp(), time.getText().toString());
        LoginHistory screen = (LoginHistory) list.getContext();
        // android.R.id.home is the action bar's up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void swipingARowRemovesItFromListAndStore() {
        RecyclerView list = storedList();
        // Index 1 assumes the activity adds exactly one other decoration before it attaches the
        // ItemTouchHelper.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        // mCallback is ItemTouchHelper's private field and is read by reflection, so a swipe can
        // be fired without touch events.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        // Position 0 is a, so a should leave both the list and the store.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, db.getCount());
        assertEquals(0, db.ifsiteExist("https://a.example/login"));
        // The Snackbar names the site's host, not its full URL.
        assertEquals("a.example removed from history!", Host.snackbar((LoginHistory) list.getContext()));
    }

    @Test
    public void loggedInButtonsAndUpdateNotice() {
        // With already_logged "1" the screen shows the token-updated notice; with "2" it shows
        // none.
        LoggedIn screen = Robolectric.buildActivity(LoggedIn.class, new Intent().putExtra("already_logged", "1")).setup().get();
        assertTrue(Host.snackbar(screen).startsWith("Your Access Token Updated!"));
        screen.findViewById(R.id.back_button).performClick();
        Host.started(screen, MainActivity.class);
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(LoggedIn.class, new Intent().putExtra("already_logged", "2")).setup().get();
        assertNull(Host.snackbar(screen));
        screen.findViewById(R.id.check_history).performClick();
        Host.started(screen, LoginHistory.class);
        assertTrue(screen.isFinishing());
    }
}
