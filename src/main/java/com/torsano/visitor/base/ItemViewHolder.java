/*
 * RecyclerView holder that binds one item of type T and turns a click on its whole row into the
 * adapter's item-click callback, passing the item and its position.
 */
package com.torsano.visitor.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsano.visitor.ui.component.home.HomeActivity;

/**
 * 子控件基类
 *
 */
public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

    ListAdapter adapter;

    public ItemViewHolder(ListAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnClickListener(this);
    }

    public abstract void bind(T data, int position);

    @Override
    public void onClick(View v) {
        try {
            // Clicks take the HomeActivity class lock, so they never overlap other code holding
            // that lock; any exception from the lookup or listener is printed and the click is
            // dropped.
            synchronized (HomeActivity.class) {
                int position = getLayoutPosition();
                if (v == itemView && adapter != null) {
                    ListAdapter.OnItemClickListener listener = adapter.getItemClickListener();
                    if (listener != null) {
                        listener.onItemClick(v, adapter.getItem(position), position);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
