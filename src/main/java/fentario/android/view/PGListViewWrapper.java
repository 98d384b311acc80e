/*
 * Wraps an ExpandableListView that has a search bar as its first list header, plus a floating
 * group header drawn over the top of the list. Each scroll calls updateHeaderView. It finds the
 * group of the first visible row and asks the adapter for that group's view, offering the current
 * header view for reuse. It lays that view out at the top and pushes it up as the next group's row
 * reaches it. Clicking the floating header toggles that group. Text typed in the search box
 * reaches the adapter's FilterBy when the adapter implements IFilterable. Expand and collapse
 * events are forwarded to the adapter's group objects, which must be IGroupHeader.
 */
package fentario.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;

import fentario.android.IM.data.IGroupHeader;
import fentario.android.framework.IFilterable;
import fentario.android.sys.SystemProxy;

public class PGListViewWrapper extends ViewGroup implements AbsListView.OnScrollListener,
    android.view.View.OnClickListener, ExpandableListView.OnGroupCollapseListener,
    ExpandableListView.OnGroupExpandListener, TextWatcher {

    /**
     * Ids handed to the search bar for its container, input box and clear button. fInput is found
     * by ID_INPUT_BOX.
     */
    private static final int ID_SEARCH_BAR = 0x0e00ee01;
    private static final int ID_INPUT_BOX = 0x0e00ee02;
    private static final int ID_BT_CLEAT = 0x0e00ee03;

    private ExpandableListView fListView;
    private SearchBar fSearchBar;
    private EditText fInput;
    private IFilterable filter;

    private BaseExpandableListAdapter fAdapter;
    private View fHeaderView;
    /**
     * Header views whose class exactly equals this type are hidden instead of pinned; subclasses
     * do not match.
     */
    private Class<?> fNoHeaderType;

    public PGListViewWrapper(Context ctx) {
        super(ctx);
        fNoHeaderType = null;
        fSearchBar = null;
        fInput = null;
        filter = null;
        fAdapter = null;
        fHeaderView = null;

        fListView = new ExpandableListView(ctx);
        fListView.setVerticalFadingEdgeEnabled(false);

        // create the search bar for the list
        fSearchBar = new SearchBar(ctx, ID_SEARCH_BAR, ID_INPUT_BOX,
            ID_BT_CLEAT, new OnClickListener() {
                // Runs when the clear button is pressed. Setting the text to "" fires
                // afterTextChanged when the watcher is attached, which resets the filter and hides
                // the clear button.
                public void onClick(View v) {
                    // clear the string in the input box
                    fInput.setText("");
                    // disappear keyboard
                    SystemProxy.dismissVirtualKeyboard(0);
                }
            });
        fInput = (EditText) fSearchBar.findViewById(ID_INPUT_BOX);
        // As a list header, the search bar is the first flat row and belongs to no group.
        fListView.addHeaderView(fSearchBar);

        addView(fListView);
        // create as scroll listener
        fListView.setOnScrollListener(this);
        fListView.setOnGroupCollapseListener(this);
        fListView.setOnGroupExpandListener(this);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
        int bottom) {
        int w = right - left;
        int h = bottom - top;
        // The list fills the wrapper. The floating header is placed only by updateHeaderView,
        // never here.
        fListView.layout(0, 0, w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wrapper takes the list's size. The floating header is measured separately against
        // the wrapper's width in updateHeaderView.
        fListView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(fListView.getMeasuredWidth(),
            fListView.getMeasuredHeight());
    }

    // ------------------------------------------------------
    // [Start] OnScrollListener for updating header
    // ------------------------------------------------------
    @Override
    public void onScroll(AbsListView view,
        int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the wrapped list's scrolling moves the floating header.
        if (view == fListView)
            updateHeaderView(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // ------------------------------------------------------
    // [END] OnScrollListener for updating header
    // ------------------------------------------------------

    public void setAdapter(BaseExpandableListAdapter adapter) {
        fListView.setAdapter(adapter);
        fAdapter = adapter;
        // The watcher is attached only for IFilterable adapters. Removing it here detaches it when
        // a filterable adapter is replaced by one that is not.
        if (!(adapter instanceof IFilterable)) {
            fInput.removeTextChangedListener(this);
            filter = null;
        }
        else if (adapter instanceof IFilterable) {
            filter = (IFilterable) adapter;
            fInput.addTextChangedListener(this);
        }
    }

    public void SetHeaderView(View header) {
        // The old header loses both its parent and its click listener before the new one is
        // attached.
        if (fHeaderView != null) {
            removeView(fHeaderView);
            fHeaderView.setOnClickListener(null);
        }
        fHeaderView = header;
        if (fHeaderView != null) {
            // Added after the list, the header is drawn on top of it. It is then placed at once
            // for the current first visible row.
            addView(fHeaderView);
            fHeaderView.setOnClickListener(PGListViewWrapper.this);
            updateHeaderView(fListView.getFirstVisiblePosition());
        }
    }

    public void SetNoHeaderViewType(Class<?> type) {
        fNoHeaderType = type;
    }

    @Override
    public void setOnCreateContextMenuListener(
        OnCreateContextMenuListener oncreatecontextmenulistener) {
        fListView.setOnCreateContextMenuListener(oncreatecontextmenulistener);
    }

    /**
     * listViewPos is the flat position of the first visible row. The header is hidden when there
     * is no adapter or header, or when that row belongs to no group.
     */
    public void updateHeaderView(int listViewPos) {
        int curGroup = -1;
        if (fAdapter != null && fHeaderView != null) {
            curGroup = getGroupPosition(listViewPos);
        }
        if (curGroup < 0) {
            if (fHeaderView != null
                && android.view.View.GONE != fHeaderView.getVisibility())
                fHeaderView.setVisibility(android.view.View.GONE);
        }
        else {
            View firstview = null;
            // At flat position 0, the header stays hidden while the search bar is the top child or
            // while the list has no children yet.
            if (listViewPos == 0) {
                firstview = fListView.getChildAt(0);
                if (firstview == null || firstview == fSearchBar) {
                    if (android.view.View.GONE != fHeaderView.getVisibility())
                        fHeaderView.setVisibility(android.view.View.GONE);
                    return;
                }
            }
            boolean isExpanded = fListView.isGroupExpanded(curGroup);
            // Passing the current header as the convert view lets the adapter reuse it. If the
            // adapter returns another view, the children and the click listener are swapped.
            View newV = fAdapter.getGroupView(curGroup, isExpanded,
                fHeaderView, PGListViewWrapper.this);
            if (newV != fHeaderView) {
                removeView(fHeaderView);
                fHeaderView.setOnClickListener(null);
                fHeaderView = newV;
                addView(fHeaderView);
                fHeaderView.setOnClickListener(PGListViewWrapper.this);
            }

            if (fHeaderView.getClass().equals(fNoHeaderType)) {
                if (android.view.View.GONE != fHeaderView.getVisibility())
                    fHeaderView.setVisibility(android.view.View.GONE);
            }
            else {
                // It is fine to use dynamically swap the header between different ChildView object
                if (fHeaderView.getVisibility() != android.view.View.VISIBLE) {
                    fHeaderView.setVisibility(android.view.View.VISIBLE);
                }
                // The header is measured at the wrapper's exact width with an unconstrained
                // height.
                fHeaderView.measure(MeasureSpec.makeMeasureSpec(
                    getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec
                    .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int hHeight = fHeaderView.getMeasuredHeight();
                // When the next row starts the next group, the first row is the last of its group,
                // so the header may have to slide up.
                int nextGroup = getGroupPosition(listViewPos + 1);

                // when two adjecent groups are standing in the first two position
                if (nextGroup == curGroup + 1) {
                    // if the current group is collapsed, then use the header
                    int hTop = 0;
                    if (firstview == null)
                        firstview = fListView.getChildAt(0);
                    int hBottom = firstview.getBottom();

                    // A first row that is fully shown and has the header's class already shows the
                    // group at the top, so the floating copy is hidden.
                    if (firstview.getTop() >= 0
                        && firstview.getClass().equals(
                            fHeaderView.getClass())) {
                        // this condition will happen when they are both the NoHeaderView class
                        // so that no conflict between header views
                        if (fHeaderView.getVisibility() != android.view.View.GONE)
                            fHeaderView.setVisibility(android.view.View.GONE);
                        return;
                    }

                    // Example: with a 40-pixel header and the first row ending at 25, hTop is -15
                    // and the header spans -15 to 25, meeting the next group's row. If the row
                    // ended at 60, the header would span 0 to 40.
                    if (hBottom < hHeight)
                        hTop = hBottom - hHeight;
                    else
                        hBottom = hHeight;
                    fHeaderView.layout(0, hTop, fHeaderView.getMeasuredWidth(),
                        hBottom);
                    fHeaderView.invalidate();
                }
                else {
                    // if the first view is the header, no draw the header row
                    if (listViewPos == 0) {
                        // With a partly scrolled first row at position 0, the header keeps its
                        // previous layout.
                        if (firstview != null && firstview.getTop() >= 0) {
                            if (android.view.View.GONE != fHeaderView
                                .getVisibility())
                                fHeaderView.setVisibility(android.view.View.GONE);
                        }
                    }
                    else {
                        // if first visible item has a new group
                        fHeaderView.layout(0, 0,
                            fHeaderView.getMeasuredWidth(), hHeight);
                    }
                }
            }
        }
    }

    public void ExpandGroup(int pos) {
        fListView.expandGroup(pos);
    }

    public void CollapseGroup(int pos) {
        fListView.collapseGroup(pos);
    }

    // ------------------------------------------------------
    // [Start] Event functions for header
    // ------------------------------------------------------

    private int getGroupPosition(int position) {
        // Converts a flat row position into a packed position. Only group and child rows yield a
        // group index; any other row gives -1.
        long pos = fListView.getExpandableListPosition(position);
        int flatPos = ExpandableListView.getPackedPositionType(pos);
        if (flatPos == ExpandableListView.PACKED_POSITION_TYPE_GROUP
            || flatPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return ExpandableListView.getPackedPositionGroup(pos);
        }
        return -1;
    }

    @Override
    public void onClick(View header) {
        // The clicked header always shows the first visible row's group, so that group is toggled.
        int curGroup = getGroupPosition(fListView.getFirstVisiblePosition());
        if (curGroup > -1) {
            boolean isExpanded = fListView.isGroupExpanded(curGroup);
            if (isExpanded)
                fListView.collapseGroup(curGroup);
            else
                fListView.expandGroup(curGroup);
        }
    }

    // ------------------------------------------------------
    // [END] Event functions for header
    // ------------------------------------------------------

    public void setSelector(Drawable d) {
        fListView.setSelector(d);
    }

    public void setCacheColorHint(int color) {
        fListView.setCacheColorHint(color);
    }

    public void setDivider(Drawable devider, int height) {
        // The same drawable divides groups and children. A height of 0 or less keeps the list's
        // current divider height.
        fListView.setDivider(devider);
        fListView.setChildDivider(devider);
        if (height > 0)
            fListView.setDividerHeight(height);
    }

    public void setFastScrollEnabled(boolean enabled) {
        fListView.setFastScrollEnabled(enabled);
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        fListView.setOnChildClickListener(listener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
        fListView.setOnGroupClickListener(listener);
    }

    public void SetIndicatorBounds(int left, int right) {
        fListView.setIndicatorBounds(left, right);
    }

    public void onGroupCollapse(int groupPosition) {
        // fAdapter must be set, and its groups must implement IGroupHeader, or the cast throws
        // ClassCastException.
        IGroupHeader group = (IGroupHeader) fAdapter.getGroup(groupPosition);
        group.onStateChanged(false);
    }

    public void onGroupExpand(int groupPosition) {
        IGroupHeader group = (IGroupHeader) fAdapter.getGroup(groupPosition);
        group.onStateChanged(true);
    }

    public void ScrollToGroup(int group) {
        fListView.setSelectedGroup(group);
    }

    // ------------------------------------------------------
    // [Start] Methods for TextWatcher
    // ------------------------------------------------------
    public void beforeTextChanged(CharSequence s,
        int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s,
        int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // The whole text is refiltered on each edit. The clear button is visible only while the
        // text is non-empty.
        String text = s.toString();
        if (filter != null)
            filter.FilterBy(text);

        if (text == null || text.length() == 0)
            fSearchBar.SetBtClearVisible(false);
        else
            fSearchBar.SetBtClearVisible(true);
    }

    // ------------------------------------------------------
    // [END] Methods for TextWatcher
    // ------------------------------------------------------

    public void OnSearchRequested() {
        // Scrolls to the first row so the search bar shows, then focuses the input box and opens
        // the keyboard for it.
        fListView.setSelection(0);
        fInput.requestFocus(View.FOCUS_UP);
        SystemProxy.showVirtualKeyboard(fInput, 0);
    }
}
