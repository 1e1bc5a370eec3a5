/*
 * Tests RemoteReorder and RemoteOkPress against a bare ListView in a plain Activity, feeding them
 * hand-built KeyEvents. The list rows is shared by the adapter and the reorder helper, so a move
 * shows up in rows at once. The list saves collects each order passed to the helper's save
 * callback, and opened records the ListView's click and long-click callbacks by position.
 * Main-looper time is moved on with idle, which lets the OK-press timer reach the system
 * long-press timeout. Both moving and the ListView are read through suppliers, so a test can
 * change them between key events.
 */
package com.lanleno.player;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The remote's rules for lists: moving a lifted row with the D-pad, and telling an OK click from a hold. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * Immutable start order; the tests compare rows back to it to check that a cancelled or saved
     * move leaves rows as it began.
     */
    private static final List<String> START = List.of("All", "Favourites", "A", "B", "C");
    private final List<String> rows = new ArrayList<>(START);
    private final List<List<String>> saves = new ArrayList<>();
    /**
     * Entries read "open n" for a click and "hold n" for a long click, n being the list position.
     */
    private final List<String> opened = new ArrayList<>();
    private ListView list;
    private ArrayAdapter<String> adapter;
    private TextView hint;
    private RemoteReorder<String> move;
    private boolean moving;
    private RemoteOkPress ok;

    @Before public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> opened.add("open " + position));
        list.setOnItemLongClickListener((parent, view, position, id) -> opened.add("hold " + position));
        hint = new TextView(activity);
        hint.setText("Hold OK to move");
        activity.setContentView(list);
        // Runs what setContentView queued, so the list has laid out its rows before any test
        // selects or presses anything.
        idle(0);
        move = new RemoteReorder<>(list, rows, adapter, hint, saves::add);
        // Suppliers are read at each key event, which lets a test flip moving or pass a null list.
        ok = new RemoteOkPress(() -> list, () -> moving);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks due by then; this is how
        // a pending long-press timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static KeyEvent key(int action, int code, int repeat, int flags) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, device id and scan code are zero.
        return new KeyEvent(now, now, action, code, repeat, 0, 0, 0, flags);
    }

    private static KeyEvent repeat(int code, int flags) {
        // A repeat count of 1 makes this the auto-repeat of a key already held down.
        return key(KeyEvent.ACTION_DOWN, code, 1, flags);
    }

    private static KeyEvent down(int code) {
        return key(KeyEvent.ACTION_DOWN, code, 0, 0);
    }

    private static KeyEvent up(int code) {
        return key(KeyEvent.ACTION_UP, code, 0, 0);
    }

    @Test public void aLiftedRowMovesOnlyAmongMovableRowsAndOkSavesTheNewOrder() {
        // Nothing is lifted yet, so the key is not taken and would go on to the list.
        assertFalse(move.dispatch(down(KEYCODE_DPAD_DOWN)));
        // With 2 as the second argument, rows 0 and 1 ("All", "Favourites") stay fixed: begin on
        // row 1 lifts nothing, while begin on row 2 does.
        move.begin(1, 2);
        assertFalse(move.active());
        move.begin(2, 2);
        // The key is taken, but "A" at row 2 cannot pass the fixed "Favourites", so rows are
        // unchanged.
        assertTrue(move.dispatch(down(KEYCODE_DPAD_UP)));
        assertEquals(START, rows);
        move.dispatch(down(KEYCODE_DPAD_DOWN));
        move.dispatch(repeat(KEYCODE_DPAD_DOWN, 0));
        // Trace: "A" goes from 2 to 3, then the repeat takes it to 4, the last row. The third DOWN
        // cannot move it further, giving All, Favourites, B, C, A.
        move.dispatch(down(KEYCODE_DPAD_DOWN));
        assertEquals(List.of("All", "Favourites", "B", "C", "A"), rows);
        assertTrue(move.dispatch(down(KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(move.dispatch(up(KEYCODE_DPAD_UP)));
        // While a row is lifted, other D-pad keys and key-ups are taken, but an unrelated key such
        // as A passes through.
        assertFalse(move.dispatch(down(KeyEvent.KEYCODE_A)));
        // A second begin while a row is already lifted, and a repeated OK, leave "A" lifted at 4
        // (checked at 201).
        move.begin(2, 2);
        assertTrue(move.dispatch(repeat(KEYCODE_DPAD_CENTER, 0)));
        assertTrue(move.lifted(4));
        assertTrue(move.dispatch(down(KEYCODE_DPAD_CENTER)));
        assertEquals(List.of(List.of("All", "Favourites", "B", "C", "A")), saves);
        // saves holds the moved order while rows is back in START order, so the callback got its
        // own list, not rows itself.
        assertEquals(START, rows);
        assertEquals("Hold OK to move", hint.getText().toString());
        assertEquals(4, list.getSelectedItemPosition());
        // The release of the OK press that saved the order is taken too, and the next OK down is
        // no longer taken.
        assertTrue(move.dispatch(up(KEYCODE_DPAD_CENTER)));
        assertFalse(move.dispatch(down(KEYCODE_DPAD_CENTER)));
    }

    @Test public void backPutsTheRowBackUnsavedAndTheRestOfThatKeyIsSwallowed() {
        move.begin(3, 2);
        move.dispatch(down(KEYCODE_DPAD_UP));
        // Back ends the move without calling the save callback; the row goes back to position 3
        // and stays selected there.
        assertTrue(move.dispatch(down(KEYCODE_BACK)));
        assertEquals(List.of(), saves);
        assertEquals(START, rows);
        assertFalse(move.active());
        assertEquals(3, list.getSelectedItemPosition());
        // The repeat and release of that same Back press are taken; a fresh Back press is not.
        assertTrue(move.dispatch(repeat(KEYCODE_BACK, 0)));
        assertTrue(move.dispatch(up(KEYCODE_BACK)));
        assertFalse(move.dispatch(down(KEYCODE_BACK)));
        // cancel reports whether anything was lifted: false with nothing lifted, true after begin.
        assertFalse(move.cancel());
        move.begin(2, 2);
        assertTrue(move.cancel());
        assertFalse(move.active());
    }

    @Test public void okReleasedEarlyOpensTheRowAndHeldOkLiftsItOnceByTimerOrSystemFlag() {
        list.setSelection(1);
        idle(0);
        assertTrue(ok.dispatch(down(KEYCODE_DPAD_CENTER)));
        // A release 100 ms after the press counts as a click and opens the selected row 1, not a
        // hold.
        idle(100);
        assertTrue(ok.dispatch(up(KEYCODE_DPAD_CENTER)));
        assertEquals(List.of("open 1"), opened);
        ok.dispatch(down(KEYCODE_ENTER));
        // Idling for the full long-press timeout fires the hold; the repeat and release after it
        // add no "open".
        idle(ViewConfiguration.getLongPressTimeout());
        assertTrue(ok.dispatch(repeat(KEYCODE_ENTER, 0)));
        ok.dispatch(up(KEYCODE_ENTER));
        assertEquals(List.of("open 1", "hold 1"), opened);
        ok.dispatch(down(KEYCODE_DPAD_CENTER));
        // A repeat flagged FLAG_LONG_PRESS fires the hold at once. Letting the timer run and
        // releasing afterwards adds nothing, so the count stays at 3.
        ok.dispatch(repeat(KEYCODE_DPAD_CENTER, KeyEvent.FLAG_LONG_PRESS));
        assertEquals(List.of("open 1", "hold 1", "hold 1"), opened);
        idle(ViewConfiguration.getLongPressTimeout());
        ok.dispatch(up(KEYCODE_DPAD_CENTER));
        assertEquals(3, opened.size());
        // With no press in progress, a stray repeat is not taken.
        assertFalse(ok.dispatch(repeat(KEYCODE_DPAD_CENTER, 0)));
    }

    @Test public void okPressesThatAreTakenOverInterruptedOrOutlivedDoNotOpenTheRow() {
        moving = true;
        // While a move is running, OK is left for the reorder helper.
        assertFalse(ok.dispatch(down(KEYCODE_DPAD_CENTER)));
        moving = false;
        // Without a list there is nothing to open, so the press is not taken.
        assertFalse(new RemoteOkPress(() -> null, () -> false).dispatch(down(KEYCODE_DPAD_CENTER)));
        assertTrue(ok.dispatch(down(KEYCODE_DPAD_CENTER)));
        // Another key during the press ends it: even after the timeout, neither a hold nor an open
        // is recorded, though the release at 257 is still taken.
        assertFalse(ok.dispatch(down(KEYCODE_DPAD_DOWN)));
        idle(ViewConfiguration.getLongPressTimeout());
        assertTrue(ok.dispatch(up(KEYCODE_DPAD_CENTER)));
        ok.dispatch(down(KEYCODE_DPAD_CENTER));
        // A release carrying FLAG_CANCELED ends the press without opening the row.
        ok.dispatch(key(KeyEvent.ACTION_UP, KEYCODE_DPAD_CENTER, 0, KeyEvent.FLAG_CANCELED));
        list.setSelection(3);
        idle(0);
        ok.dispatch(down(KEYCODE_DPAD_CENTER));
        // Removing rows 2 to 4 leaves two rows, so selected position 3 no longer exists when OK is
        // released, and nothing opens.
        rows.subList(2, 5).clear();
        adapter.notifyDataSetChanged();
        ok.dispatch(up(KEYCODE_DPAD_CENTER));
        assertEquals(List.of(), opened);
    }
}
