/*
 * Shows a list whose adapter and loading state may be set before the content view exists. The
 * values are stored and applied in onContentCreated. refreshThrottled coalesces data-change calls
 * through a single delayed task posted on the list view.
 */
package com.torsano.visitor.ui.dialog;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.base.ListAdapter;

/**
 * 列表对话框（选择设备、选择楼栋）。加载中时在列表上方显示搜索提示；列表刷新最多每 500 ms 一次。
 */
public class ListDialog extends BaseDialog {

    private static final long REFRESH_INTERVAL = 500;

    private RecyclerView listView;
    private View loadingView;
    private ListAdapter adapter;
    private boolean loading;
    private long lastRefreshTime;
    /**
     * Ensures at most one delayed refresh is posted at a time.
     */
    private boolean refreshPending;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPending = false;
            refresh();
        }
    };

    public ListDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.dialog_list;
    }

    @Override
    protected void onContentCreated(View content) {
        loadingView = content.findViewById(R.id.list_dialog_loading);
        listView = (RecyclerView) content.findViewById(R.id.list_dialog_rv);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Attaches an adapter given before the view existed; a null adapter leaves the list empty.
        listView.setAdapter(adapter);
        // Applies a loading state that was set before the content view existed.
        setLoading(loading);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置列表数据
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * 刷新列表；距上次刷新不到 500 ms 时推迟到满 500 ms 再刷新一次
     */
    public void refreshThrottled() {
        // Calls made before the content view exists are dropped with no later refresh; while a
        // refresh is pending, that refresh covers the new call.
        if (listView == null || refreshPending) {
            return;
        }
        // With the last refresh at 1000 ms, a call at 1200 gives wait 300 and is posted for 300
        // ms; a call at 1600 gives wait -100 and refreshes at once.
        long wait = lastRefreshTime + REFRESH_INTERVAL - SystemClock.uptimeMillis();
        if (wait <= 0) {
            refresh();
        } else {
            refreshPending = true;
            listView.postDelayed(refreshTask, wait);
        }
    }

    private void refresh() {
        // The time is recorded even with no adapter, so the next call is still throttled.
        lastRefreshTime = SystemClock.uptimeMillis();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
