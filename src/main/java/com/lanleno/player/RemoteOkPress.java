/*
 * Turns an OK, Enter or numpad Enter press on the focused list into either an item click on
 * release or an item long click after the system long-press timeout. On the first key-down,
 * dispatch records the list and selected row and posts lift on the main-thread handler. On key-up
 * it clicks only if lift has not run and cancel() was not called; pressing any other key mid-press
 * cancels.
 */
package com.lanleno.player;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Tells an OK/Enter click on a list row apart from a long press. */
final class RemoteOkPress {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Supplier<AbsListView> focused;
    private final BooleanSupplier moving;
    private AbsListView list;
    /**
     * -1 means no press is tracked; otherwise this is the key code whose up event ends the press.
     */
    private int key = -1;
    private int position;
    private boolean held;
    /**
     * Kept as one instance so removeCallbacks matches the callback posted in dispatch.
     */
    private final Runnable lift = this::lift;

    RemoteOkPress(Supplier<AbsListView> focused, BooleanSupplier moving) {
        this.focused = focused;
        this.moving = moving;
    }

    void cancel() {
        handler.removeCallbacks(lift);
        held = true;   // an in-flight press can no longer activate or lift afterward
    }

    boolean dispatch(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER &&
                code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // The press stays tracked, so its later key-up is still consumed but no longer clicks.
            if (event.getAction() == KeyEvent.ACTION_DOWN && key >= 0) cancel();
            return false;
        }
        if (key == code) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                handler.removeCallbacks(lift);
                AbsListView same = list;
                int where = position;
                boolean shouldOpen = !held && !event.isCanceled();
                key = -1; list = null;
                // The row count is checked again because the list may have changed while the key
                // was held.
                if (shouldOpen && where < same.getCount())
                    same.performItemClick(child(same, where), where, same.getItemIdAtPosition(where));
            } else if (event.isLongPress()) {
                lift();
            }
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0 || moving.getAsBoolean())
            return false;
        AbsListView target = focused.get();
        if (target == null || target.getCount() == 0) return false;
        list = target;
        // With nothing selected, getSelectedItemPosition returns -1, so row 0 is used.
        position = Math.max(0, target.getSelectedItemPosition());
        key = code;
        held = false;
        handler.postDelayed(lift, ViewConfiguration.getLongPressTimeout());
        return true;
    }

    private void lift() {
        if (key < 0 || held) return;
        AbsListView target = list;
        if (target == null) return;
        held = true;
        if (position < target.getCount() && target.getOnItemLongClickListener() != null) {
            AdapterView.OnItemLongClickListener listener = target.getOnItemLongClickListener();
            listener.onItemLongClick(target, child(target, position),
                    position, target.getItemIdAtPosition(position));
        }
    }

    private static View child(AbsListView target, int row) {
        // getChildAt returns null when the row is scrolled out of view, so listeners can receive a
        // null view.
        return target.getChildAt(row - target.getFirstVisiblePosition());
    }
}
