/*
 * Provides an abstract LinearLayout base for catalogue screens. Subclasses render items and
 * categories and manage focus, and user actions go out through the Actions callbacks. Reordering
 * is opt-in: by default item reordering is off, reorder calls do nothing, and fixedCategoryCount
 * returns 1. When the view is detached, any move in progress is cancelled first.
 */
package com.lanleno.player;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Base view for catalogue screens; actions are reported through {@link Actions}. */
public abstract class CatalogueView extends LinearLayout {
    public TextView status;

    protected CatalogueView(Context context) { super(context); }

    public interface Actions {
        void category(int index);
        void open(StreamItem item);
        void favourite(StreamItem item);
        void home();
        void search();
        void sort();
        void settings();
        void categoryMenu(int index);
        String label(StreamItem item);
        default boolean canReorderItems() { return false; }
        default void reorderItems(List<StreamItem> items) {}
        default int fixedCategoryCount() { return 1; }
        default void reorderCategories(List<Integer> visible) {}
    }

    public abstract void invalidateContent();
    public abstract void update(List<StreamItem> items, String resultsText, String emptyText, int selectedCategory);
    public abstract boolean categoriesFocused();
    public abstract void focusCategories();
    public abstract void focusGrid();
    public void updateCategories(List<String> names) {}
    /**
     * Returns false by default. Subclasses that support moving items override this.
     */
    public boolean cancelMove() { return false; }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super so a subclass can end its move while still attached.
        cancelMove();
        super.onDetachedFromWindow();
    }
}
