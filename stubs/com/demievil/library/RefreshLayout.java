// Stand-in for the demievil RefreshLayout: a SwipeRefreshLayout that also asks for more rows
// (OnLoadListener.onLoad) when the user scrolls its list to the last row, or drags it while the last row
// shows, and it is not already loading.
package com.demievil.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class RefreshLayout extends SwipeRefreshLayout {
    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener onLoadListener;
    private boolean loading;
    private boolean scrolled;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildView(final ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    scrolled = true;
                    // a drag that starts at the last row calls no onScroll: check for the end here too
                    onScroll(view, view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // only rows of data count: a list holding just its header/footer has nothing to continue
                boolean end = total > list.getHeaderViewsCount() + list.getFooterViewsCount()
                        && first + visible >= total;
                if (end && scrolled && !loading && onLoadListener != null) {
                    scrolled = false;
                    loading = true;
                    onLoadListener.onLoad();
                }
            }
        });
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }
}
