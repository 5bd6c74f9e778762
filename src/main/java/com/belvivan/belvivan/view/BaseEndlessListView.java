/*
 * Turns a list view into an endless list: it listens to its own scroll events, and when scrolling
 * stops with the last row in view, it shows a footer view and asks the registered loader for more
 * rows. A loading flag blocks further requests until the caller clears it with setLoading(false).
 * Subclasses append the new rows through addNewData. The footer's presence is tracked by a flag
 * kept in step by the add and remove overrides.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvivan.belvivan.sms.SMSThread;

import java.util.ArrayList;

public abstract class BaseEndlessListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * True from the moment a load is requested until setLoading(false) is called from outside;
     * this class clears it only when no loader is set.
     */
    private boolean       loading = false;
    /**
     * Set by every addFooterView call and cleared by every removeFooterView call, so it guards
     * against attaching the footer twice.
     */
    private boolean       footerAdded = false;
    private boolean       scrolling = false;
    private int           firstVisibleItem;
    private int           visibleItemCount;
    private int           totalItemCount;
    private EndlessLoader loader;
    private View          footer;
    private ArrayAdapter<?> adapter;



    public interface EndlessLoader {
        void loadData();
    }

    public BaseEndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public BaseEndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public BaseEndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    @Override
    public void addFooterView(View view) {
        footerAdded = true;
        super.addFooterView(view);
    }

    @Override
    public boolean removeFooterView(View v) {
        footerAdded = false;
        return super.removeFooterView(v);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Only cached here; the load decision waits for the idle state, so positions seen during a
        // fling do not start requests.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            scrolling = false;

            if (!loading) {
                if (getAdapter() == null) {
                    return;
                }

                // An empty list is never treated as being at its end, so the first batch must be
                // loaded by other means.
                if (getAdapter().getCount() == 0) {
                    return;
                }

                // Example: rows 40 to 49 visible out of 50 gives 40 + 10 >= 50, so the end is
                // reached and a load starts.
                if ((visibleItemCount + firstVisibleItem) >= totalItemCount &&
                    !loading) {
                    loading = true;
                    if (!footerAdded) {
                        addFooterView(footer);
                    }
                    if (loader != null) {
                        loader.loadData();
                    } else {
                        // Without a loader nothing would reset the flag, so it is released at
                        // once; the footer stays attached.
                        loading = false;
                    }
                }
            }
        }
    }

    public void setLoadingView(View footer) {
        this.footer = footer;

        // The footer is attached immediately only when an adapter is already set; otherwise the
        // first load request adds it.
        if (adapter != null) {
            addFooterView(this.footer);
        }
    }

    public View getFooter() {
        return footer;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Overloads ListView.setAdapter for ArrayAdapter only; a non-null adapter removes the loading
     * footer, which is added again on the next load.
     */
    public void setAdapter(ArrayAdapter<?> adapter) {
        super.setAdapter(adapter);

        this.adapter = adapter;

        if (adapter != null) {
            removeFooterView(this.footer);
        }
    }

    public void setDataLoader(EndlessLoader loader) {
        this.loader = loader;
    }

    public EndlessLoader getDataLoader() {
        return loader;
    }

    public abstract void addNewData(ArrayList<SMSThread> values);
}
