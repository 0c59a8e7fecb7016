// Stand-in for RecyclerViewPager: a RecyclerView that settles on one item at a time (PagerSnapHelper)
// and reports each change of the settled item to its OnPageChangedListeners.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {
    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> listeners = new ArrayList<OnPageChangedListener>();
    private int current;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentPosition() {
        return current;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) return;
        View snapped = snapHelper.findSnapView(getLayoutManager());
        int position = snapped == null ? NO_POSITION : getChildAdapterPosition(snapped);
        if (position == NO_POSITION || position == current) return;
        int old = current;
        current = position;
        for (OnPageChangedListener l : new ArrayList<OnPageChangedListener>(listeners)) l.OnPageChanged(old, position);
    }
}
