/*
 * Builds a TV-style catalogue screen in the constructor: a header with toolbar buttons, a category
 * list on the left and a poster grid on the right. Categories are shown through categoryOrder, a
 * list of indices into categoryNames, so reordering moves indices while callbacks still receive
 * source indices. Long-press reordering in both panes is handed to two RemoteReorder instances,
 * and dispatchKeyEvent offers each key event to RemoteOkPress and both reorderers before handling
 * Menu. update and updateCategories cancel any move in progress before replacing data, and
 * lastPaneCategories records which pane the options menu should act on.
 */
package com.lanleno.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class TvCatalogue extends CatalogueView {
  private final Activity activity;
  private final PosterLoader posters;
  private final boolean allowHttp;
  private final Actions actions;
  private final boolean live;
  private final boolean wide;
  private final TextView results;
  private final TextView empty;
  private final ListView categoryList;
  private final GridView grid;
  private final BaseAdapter categoryAdapter;
  private final BaseAdapter adapter;
  private final ArrayList<StreamItem> items = new ArrayList<>();
  private final List<String> categoryNames = new ArrayList<>();
  /**
   * Maps each display position to an index into categoryNames. categoryMove permutes this list in
   * place, so position 0 may show source category 3.
   */
  private final List<Integer> categoryOrder = new ArrayList<>();
  /**
   * These three are assigned only at the end of the constructor. Adapter code, cancelMove and
   * dispatchKeyEvent check them for null, while the click listeners assume they exist because they
   * only fire on user input.
   */
  private RemoteReorder<Integer> categoryMove;
  private RemoteReorder<StreamItem> itemMove;
  private RemoteOkPress okPress;
  /**
   * Decides whether showOptions acts on the highlighted category or the highlighted grid item. It
   * is set by focus changes, clicks and long presses in either pane.
   */
  private boolean lastPaneCategories = true;
  /**
   * Holds a source index into categoryNames, not a display position, so the highlight follows a
   * category after it is reordered.
   */
  private int selectedCategory = 0;
  /**
   * Forces the next update to rebuild the grid even when it receives the same item references in
   * the same order.
   */
  private boolean contentDirty = false;

  public TvCatalogue(Activity activity, String title, List<String> categories, PosterLoader posters,
      boolean allowHttp, Actions actions) {
    super(activity);
    this.activity = activity;
    this.posters = posters;
    this.allowHttp = allowHttp;
    this.actions = actions;
    // The exact title string switches live mode. Live mode changes the column count and width, art
    // height, fallback glyph, image scaling and what a long press does.
    this.live = title.equals("Live TV");
    categoryNames.addAll(categories);
    for (int i = 0; i < categories.size(); i++) categoryOrder.add(i);
    int widthDp = getResources().getConfiguration().screenWidthDp;
    int heightDp = getResources().getConfiguration().screenHeightDp;
    // For example, a 960x540 dp screen is wide. A 600 dp-wide or portrait screen gets the compact
    // layout with the toolbar on its own row.
    wide = widthDp >= 700 && widthDp > heightDp;

    setOrientation(VERTICAL);
    setBackgroundColor(Ui.BG);
    setPadding(dp(wide ? 20 : 12), dp(12), dp(wide ? 20 : 12), dp(8));

    LinearLayout header = Ui.row(activity);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.lanleno_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("Lanleno Player");
    header.addView(logo, new LinearLayout.LayoutParams(dp(wide ? 104 : 90), dp(34)));
    TextView heading = Ui.text(activity, title, wide ? 20 : 18, Ui.TEXT, true);
    heading.setMaxLines(1);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    headingParams.leftMargin = dp(16);
    header.addView(heading, headingParams);
    LinearLayout toolbar = Ui.row(activity);
    button(toolbar, "home", "Home", () -> this.actions.home());
    button(toolbar, "categories", "Categories", this::focusCategories);
    button(toolbar, "search", "Search", () -> this.actions.search());
    button(toolbar, "sort", "Sort titles", () -> this.actions.sort());
    button(toolbar, "more", "Channel or category options", this::showOptions);
    button(toolbar, "settings", "Settings", () -> this.actions.settings());
    if (wide) {
      header.addView(toolbar);
      addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    } else {
      addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
      Ui.add(this, toolbar, 6);
    }
    status = Ui.text(activity, "", 11, Ui.MINT, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setVisibility(GONE);
    // Hides the status line whenever its text becomes empty, so callers only need to set the text.
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        status.setVisibility(value.length() == 0 ? GONE : VISIBLE);
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    Ui.add(this, status, 6);

    LinearLayout body = Ui.row(activity);
    // Forces left-to-right order so categories always sit on the left, matching the DPAD
    // left/right hand-off below and the "on the left" empty message.
    body.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    body.setGravity(Gravity.TOP);
    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    bodyParams.topMargin = dp(8);
    addView(body, bodyParams);

    // For example, a wide 960 dp screen gives 960/4 = 240, which is clamped to 190..240 and stays
    // 240. A compact 411 dp screen gives 137, which is inside 120..164.
    int catWidth = wide ? Math.max(190, Math.min(240, widthDp / 4))
                        : Math.min(164, Math.max(120, widthDp / 3));
    int gutterDp = wide ? 16 : 12;
    int railDp = wide ? 40 : 24;
    LinearLayout categoryPane = Ui.column(activity);
    categoryPane.setPadding(dp(8), dp(10), dp(8), dp(8));
    categoryPane.setBackground(Ui.shape(Ui.PANEL, Ui.BORDER, dp(14)));
    body.addView(categoryPane, new LinearLayout.LayoutParams(dp(catWidth), ViewGroup.LayoutParams.MATCH_PARENT));
    TextView categoryTitle = Ui.text(activity, "Categories", 13, Ui.MUTED, true);
    categoryTitle.setPadding(dp(8), 0, dp(8), dp(10));
    Ui.add(categoryPane, categoryTitle, 0);

    categoryList = new ListView(activity);
    categoryList.setId(View.generateViewId());
    categoryList.setContentDescription("Category list");
    categoryList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    categoryList.setDivider(new ColorDrawable(Color.TRANSPARENT));
    categoryList.setDividerHeight(dp(4));
    categoryList.setPadding(dp(2), dp(2), dp(2), dp(2));
    categoryList.setClipToPadding(false);
    categoryList.setSelector(Ui.shape(0x5c3695, Ui.FOCUS, dp(10)));
    categoryList.setDrawSelectorOnTop(true);
    categoryAdapter = new BaseAdapter() {
      @Override public int getCount() { return categoryOrder.size(); }
      @Override public Object getItem(int position) {
        // Resolves the display position through categoryOrder, so the adapter always shows the
        // current reordered sequence.
        return categoryNames.get(categoryOrder.get(position));
      }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        int source = categoryOrder.get(position);
        String name = categoryNames.get(source);
        // The lifted row is recomputed on every bind because ListView recycles rows.
        boolean moving = categoryMove != null && categoryMove.lifted(position);
        TextView view = convertView instanceof TextView
            ? (TextView) convertView
            : Ui.text(activity, "", wide ? 14 : 12, Ui.TEXT, true);
        view.setText((moving ? "↕  " : "") + name);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setMinHeight(dp(54));
        // The highlight compares the source index with selectedCategory, so the selected category
        // stays highlighted wherever it has been moved.
        view.setBackground(Ui.shape(moving || source == selectedCategory ? Ui.PURPLE : 0x1e1731,
            moving ? Ui.MINT : Color.TRANSPARENT, dp(10)));
        RemoteReorder.paint(view, moving);
        view.setContentDescription(name + (moving ? ", moving" : source == selectedCategory ? ", selected" : ""));
        return view;
      }
    };
    categoryList.setAdapter(categoryAdapter);
    categoryList.setOnItemClickListener((parent, view, position, id) -> {
      lastPaneCategories = true;
      // While a category is lifted, OK drops it in place instead of opening it. Otherwise the
      // callback receives the source index, not the display position.
      if (categoryMove.active()) categoryMove.finish(true);
      else this.actions.category(categoryOrder.get(position));
    });
    categoryList.setOnItemLongClickListener((parent, view, position, id) -> {
      lastPaneCategories = true;
      // Positions below fixedCategoryCount are pinned shortcuts and can't be lifted. The same
      // count is also passed to begin.
      if (position >= this.actions.fixedCategoryCount()) categoryMove.begin(position,
          this.actions.fixedCategoryCount());
      else Toast.makeText(activity, "These shortcuts stay at the top",
          Toast.LENGTH_SHORT).show();
      return true;
    });
    categoryList.setOnFocusChangeListener((view, focused) -> {
      if (focused) lastPaneCategories = true;
    });
    categoryPane.addView(categoryList, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout right = Ui.column(activity);
    LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    rightParams.leftMargin = dp(gutterDp);
    body.addView(right, rightParams);

    results = Ui.text(activity, "", 12, Ui.MUTED, true);
    results.setMaxLines(1);
    results.setEllipsize(TextUtils.TruncateAt.END);
    Ui.add(right, results, 0);
    FrameLayout gridFrame = new FrameLayout(activity);
    LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    frameParams.topMargin = dp(8);
    right.addView(gridFrame, frameParams);

    // Width left for the grid. For example, wide at 960 dp: 960 - 40 - 240 - 16 = 664, which gives
    // 664/174 = 3 live columns or min(5, 664/128 = 5) = 5 other columns.
    int available = widthDp - railDp - catWidth - gutterDp;
    int maxColumns = live ? 4 : 5;
    int columnWidth = live ? 174 : 128;
    int columns = Math.max(1, Math.min(maxColumns, available / columnWidth));
    // Live art is a fixed 80 dp. On a wide 540 dp-high screen, other art is (540-124)/2-56 = 152,
    // inside 110..176. On a compact 411 dp screen, available is 238 with one column, so
    // (238-16)*3/2 = 333, clamped to 224.
    int artHeight = live ? 80 : wide
        ? Math.min(176, Math.max(110, (heightDp - 124) / 2 - 56))
        : Math.min(224, Math.max(160, (available / columns - 16) * 3 / 2));
    grid = new GridView(activity);
    grid.setId(View.generateViewId());
    grid.setContentDescription("Content grid");
    grid.setNumColumns(columns);
    grid.setVerticalSpacing(dp(10));
    grid.setHorizontalSpacing(dp(10));
    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    grid.setPadding(dp(3), dp(3), dp(3), dp(8));
    grid.setClipToPadding(false);
    grid.setSelector(Ui.shape(0x125c3695, Ui.FOCUS, dp(14)));
    grid.setDrawSelectorOnTop(true);
    // Explicit focus links let DPAD left and right jump between the two panes even though they sit
    // in different parent layouts.
    grid.setNextFocusLeftId(categoryList.getId());
    categoryList.setNextFocusRightId(grid.getId());
    adapter = new BaseAdapter() {
      @Override public int getCount() { return items.size(); }
      @Override public Object getItem(int position) { return items.get(position); }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        StreamItem item = items.get(position);
        Holder holder;
        View view;
        // Builds the card's view tree only for a new view and keeps the parts in a Holder tag. A
        // recycled view only has its contents rebound below.
        if (convertView == null) {
          holder = new Holder();
          holder.card = Ui.column(activity);
          holder.card.setPadding(dp(4), dp(4), dp(4), dp(6));
          holder.card.setBackground(Ui.shape(Ui.PANEL, Ui.BORDER, dp(12)));
          FrameLayout imageFrame = new FrameLayout(activity);
          TextView fallback = Ui.text(activity, live ? "TV" : "▶", 23, 0xff8062b5, true);
          fallback.setGravity(Gravity.CENTER);
          imageFrame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
              new int[] { 0xff33204f, 0xff201631 }));
          imageFrame.addView(fallback, new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          holder.image = new ImageView(activity);
          holder.image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
          imageFrame.addView(holder.image, new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          holder.card.addView(imageFrame, new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dp(artHeight)));
          holder.name = Ui.text(activity, "", 12, Ui.TEXT, true);
          holder.name.setMinLines(2);
          holder.name.setMaxLines(2);
          holder.name.setEllipsize(TextUtils.TruncateAt.END);
          Ui.add(holder.card, holder.name, 6);
          holder.card.setTag(holder);
          view = holder.card;
        } else {
          view = convertView;
          holder = (Holder) view.getTag();
        }
        // The label, background and description are reset on every bind, so a recycled card never
        // keeps another item's lifted styling.
        boolean moving = itemMove != null && itemMove.lifted(position);
        holder.name.setText((moving ? "↕  " : "") + actions.label(item));
        holder.card.setBackground(Ui.shape(moving ? Ui.PURPLE : Ui.PANEL,
            moving ? Ui.MINT : Ui.BORDER, dp(12)));
        RemoteReorder.paint(holder.card, moving);
        holder.card.setContentDescription(item.name + ", " + item.kind
            + (moving ? ", moving" : ""));
        // The poster is requested on every bind, passing allowHttp through, because the image view
        // may have shown a different item before.
        posters.load(holder.image, item.artwork, allowHttp);
        return view;
      }
    };
    grid.setAdapter(adapter);
    grid.setOnItemClickListener((parent, view, position, id) -> {
      // A click while an item is lifted drops it. Otherwise the position is bounds-checked before
      // opening the item.
      if (itemMove.active()) itemMove.finish(true);
      else if (position >= 0 && position < items.size()) {
        lastPaneCategories = false;
        this.actions.open(items.get(position));
      }
    });
    grid.setOnItemLongClickListener((parent, view, position, id) -> {
      lastPaneCategories = false;
      // In live mode a long press lifts the channel for reordering, with no pinned items, if
      // actions allow it. Otherwise the item is passed to actions.favourite.
      if (live) {
        if (this.actions.canReorderItems()) itemMove.begin(position, 0);
      } else if (position >= 0 && position < items.size()) this.actions.favourite(items.get(position));
      return true;
    });
    grid.setOnFocusChangeListener((view, focused) -> {
      if (focused) lastPaneCategories = false;
    });
    gridFrame.addView(grid, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    empty = Ui.text(activity,
        "Select a category on the left to load its content.",
        16, Ui.MUTED, false);
    empty.setGravity(Gravity.CENTER);
    empty.setPadding(dp(16), dp(16), dp(16), dp(16));
    gridFrame.addView(empty, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    grid.setEmptyView(empty);

    categoryList.setOnKeyListener((view, keyCode, event) -> {
      // DPAD right from the list always consumes the key. focusGrid does nothing when the grid is
      // empty, so focus stays on the list.
      if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
      focusGrid();
      return true;
    });
    grid.setOnKeyListener((view, keyCode, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
      // With no selection (-1), position 0 is used. Only the first column hands focus back: with 3
      // columns, that means positions 0, 3, 6 and so on.
      int position = Math.max(0, grid.getSelectedItemPosition());
      if (position % columns != 0) return false;
      focusCategories();
      return true;
    });

    String hintText = wide
        ? "↑ ↓  Categories    →  Content    OK  " + (live ? "Watch" : "View details")
            + "    Hold OK  " + (live ? "Move" : "Organise") + "    Menu  Options"
            + "    Back  Categories / Home"
        : "Hold OK to " + (live ? "move" : "organise") + " · Menu / ⋯ for options";
    TextView hint = Ui.text(activity,
        hintText, 10,
        Ui.MUTED, false);
    Ui.add(this, hint, 6);
    // Both reorderers share the hint view, rearrange categoryOrder or items directly and report
    // the final order through the callbacks.
    categoryMove = new RemoteReorder<>(categoryList, categoryOrder, categoryAdapter, hint,
        order -> this.actions.reorderCategories(order));
    itemMove = new RemoteReorder<>(grid, items, adapter, hint,
        ordered -> this.actions.reorderItems(ordered));
    // Supplies the focused pane (or null) and whether either move is active, both evaluated on
    // each key event.
    okPress = new RemoteOkPress(
        () -> categoryList.hasFocus() ? categoryList : grid.hasFocus() ? grid : null,
        () -> categoryMove.active() || itemMove.active());
    focusCategories();
  }

  @Override public void update(List<StreamItem> newItems, String resultsText, String emptyText,
      int category) {
    cancelMove();
    // Items are compared by reference identity, so equal but newly created items still trigger a
    // rebuild. Cancelling the move first keeps lifted positions from pointing into a list that is
    // about to change.
    boolean itemsChanged = contentDirty || items.size() != newItems.size();
    if (!itemsChanged) {
      for (int i = 0; i < newItems.size(); i++) if (items.get(i) != newItems.get(i)) {
        itemsChanged = true;
        break;
      }
    }
    results.setText(resultsText);
    empty.setText(emptyText);
    if (selectedCategory != category) {
      selectedCategory = category;
      // setItemChecked needs the display position, so the source index is looked up in
      // categoryOrder.
      categoryList.setItemChecked(categoryOrder.indexOf(category), true);
      categoryAdapter.notifyDataSetChanged();
    }
    if (itemsChanged) {
      items.clear();
      items.addAll(newItems);
      contentDirty = false;
      // Stops any running fade and restores full opacity before notifying the adapter. Only a
      // non-empty grid fades in from 0.55 over 140 ms, so an empty result is never left dimmed.
      grid.animate().cancel();
      grid.setAlpha(1f);
      adapter.notifyDataSetChanged();
      if (!items.isEmpty()) {
        grid.setAlpha(0.55f);
        grid.animate().alpha(1f).setDuration(140).start();
      }
    }
  }
  /**
   * Only sets the flag; the grid is rebuilt on the next update call.
   */
  @Override public void invalidateContent() { contentDirty = true; }
  @Override public void focusGrid() {
    // Returns without moving focus when there are no items, leaving the previous pane focused.
    if (items.isEmpty()) return;
    lastPaneCategories = false;
    grid.requestFocus();
    grid.setSelection(0);
  }
  @Override public void focusCategories() {
    lastPaneCategories = true;
    categoryList.requestFocus();
    // Selects the display position of the selected source category, which may differ from its
    // source index after reordering.
    categoryList.setSelection(categoryOrder.indexOf(selectedCategory));
  }
  @Override public boolean categoriesFocused() { return categoryList.hasFocus(); }
  @Override public boolean cancelMove() {
    if (okPress != null) okPress.cancel();
    // categoryCancelled is computed first so both reorderers are always cancelled, even though the
    // item cancel is the first operand of the or. The result is true if either had a move.
    boolean categoryCancelled = categoryMove != null && categoryMove.cancel();
    return (itemMove != null && itemMove.cancel()) || categoryCancelled;
  }
  @Override public void updateCategories(List<String> names) {
    cancelMove();
    categoryNames.clear();
    categoryNames.addAll(names);
    categoryOrder.clear();
    // Resets the order to identity, discarding any earlier reordering. selectedCategory is left as
    // a source index into the new names.
    for (int i = 0; i < names.size(); i++) categoryOrder.add(i);
    categoryAdapter.notifyDataSetChanged();
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // The OK-press tracker and the reorderers get first claim on each key. A consumed event goes
    // no further.
    if ((okPress != null && okPress.dispatch(event))
        || (categoryMove != null && categoryMove.dispatch(event))
        || (itemMove != null && itemMove.dispatch(event))) return true;
    // Menu is consumed on both down and up, but opens options only on the first down, so a held
    // key doesn't reopen the menu repeatedly.
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) showOptions();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
  private void showOptions() {
    cancelMove();
    // In the category pane, only a selected non-pinned position within range opens the category
    // menu, with its source index. In the grid, no selection falls back to item 0, and an empty
    // grid does nothing.
    if (lastPaneCategories) {
      int position = categoryList.getSelectedItemPosition();
      if (position >= actions.fixedCategoryCount() && position < categoryOrder.size())
        actions.categoryMenu(categoryOrder.get(position));
    } else {
      int position = Math.max(0, grid.getSelectedItemPosition());
      if (position < items.size()) actions.favourite(items.get(position));
    }
  }

  /**
   * Every toolbar button is 44 dp square. Each one after the first gets a 6 dp left gap.
   */
  private void button(LinearLayout row, String kind, String label, Runnable action) {
    ImageButton button = Ui.iconButton(activity, kind, label, action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(44), dp(44));
    if (row.getChildCount() > 0) params.leftMargin = dp(6);
    row.addView(button, params);
  }
  private int dp(int value) { return Ui.dp(activity, value); }
  /**
   * Caches a card's views in its tag so rebinding avoids repeated lookups and rebuilding.
   */
  private static class Holder { LinearLayout card; TextView name; ImageView image; }
}
