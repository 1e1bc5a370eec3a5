package com.lanleno.player;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Non-drag list reordering suitable for D-pad/remote users. */
final class RemoteReorder<T> {
    private final AbsListView list;
    private final List<T> rows;
    private final BaseAdapter adapter;
    private final TextView hint;
    private final Consumer<List<T>> save;
    private List<T> original;
    private int first;
    private int origin;
    /**
     * position is -1 when no move is in progress. Rows before first never move.
     */
    private int position = -1;
    private int handledKey = -1;
    private CharSequence normalHint;

    RemoteReorder(AbsListView list, List<T> rows, BaseAdapter adapter, TextView hint,
                  Consumer<List<T>> save) {
        this.list = list;
        this.rows = rows;
        this.adapter = adapter;
        this.hint = hint;
        this.save = save;
    }

    boolean active() { return position >= 0; }

    /** True only for the row currently moving with the remote. */
    boolean lifted(int row) { return row == position; }

    void begin(int where, int firstMovable) {
        // Ignored while a move is already in progress, or when where is outside [firstMovable,
        // rows.size()).
        if (active() || where < firstMovable || where >= rows.size()) return;
        // This snapshot is restored by finish(), whether the move is committed or cancelled.
        original = new ArrayList<>(rows);
        origin = where;
        position = where;
        first = firstMovable;
        normalHint = hint.getText();
        hint.setText("↑ ↓  Move     OK  Save position     Back  Cancel");
        list.requestFocus();
        list.setSelection(where);
        adapter.notifyDataSetChanged();
        // A completed touch long-press leaves pressed highlight on the source
        // row/child. Clear both immediately so only one control appears lifted.
        list.setPressed(false);
        if (list.getSelectedView() != null) list.getSelectedView().setPressed(false);
        hint.announceForAccessibility("Item lifted. Up and Down to move. OK to save. Back to cancel.");
    }

    boolean cancel() {
        if (!active()) return false;
        finish(false);
        return true;
    }

    void finish(boolean commit) {
        if (!active()) return;
        // Read here because position is reset below.
        int selected = commit ? position : origin;
        // The new order goes only to save, and rows is put back to the snapshot. The list shows
        // the new order only if save applies it.
        ArrayList<T> result = new ArrayList<>(rows);
        rows.clear();
        rows.addAll(original);
        original = null;
        position = -1;
        hint.setText(normalHint);
        adapter.notifyDataSetChanged();
        if (commit) save.accept(result);
        list.requestFocus();
        list.setSelection(selected);
        hint.announceForAccessibility(commit ? "Position saved" : "Move cancelled");
    }

    /** @return true when the given key was claimed by the move transaction. */
    boolean dispatch(KeyEvent event) {
        int key = event.getKeyCode();
        // After a commit or cancel, the repeats and release of that key are swallowed even with no
        // move active, so the same OK does not also open the row.
        if (key == handledKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) handledKey = -1;
            return true;   // also swallow repeats of a key that changed modes
        }
        if (!active()) return false;
        boolean verticalMove = key == KeyEvent.KEYCODE_DPAD_UP ||
                key == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean commit = key == KeyEvent.KEYCODE_DPAD_CENTER ||
                key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean cancel = key == KeyEvent.KEYCODE_BACK;
        // Keep focus trapped during a reorder: horizontal and menu keys are
        // swallowed without moving focus.
        boolean trapped = key == KeyEvent.KEYCODE_DPAD_LEFT ||
                key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MENU;
        // All other keys pass through, even during a move.
        if (!verticalMove && !commit && !cancel && !trapped) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;  // swallow UP too
        if (verticalMove) {
            // Clamped to [first, size - 1], so at either end nothing changes. Held Up/Down repeats
            // keep moving the row.
            int target = Math.max(first, Math.min(rows.size() - 1,
                    position + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
            if (target != position) {
                Collections.swap(rows, position, target);
                position = target;
                adapter.notifyDataSetChanged();
                list.setSelection(position);
            }
        } else if (event.getRepeatCount() == 0 && (commit || cancel)) {
            handledKey = key;   // the rest of this key's events must not also activate its row
            finish(commit);
        }
        return true;
    }

    /**
     * Also resets scale and elevation when the row is not lifted. Call it for every bound row, or
     * a reused row view would keep the lifted look.
     */
    static void paint(View row, boolean lifted) {
        row.setElevation(lifted ? Ui.dp(row.getContext(), 12) : 0);
        row.setScaleX(lifted ? 1.015f : 1f);
        row.setScaleY(lifted ? 1.025f : 1f);
    }
}
