/*
 * RecyclerView adapter over a list that builds every row holder from one layout id through
 * ViewHolderFactory and binds each position by calling the holder's bind with that item. Holders
 * read the click listener back through getItemClickListener.
 */
package com.torsano.visitor.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torsano.visitor.ui.adapter.ViewHolderFactory;

import java.util.List;

public class ListAdapter<T> extends RecyclerView.Adapter {

    private int layoutId;
    List<T> items;
    OnItemClickListener itemClickListener;

    public ListAdapter(int layoutId, List<T> items, OnItemClickListener itemClickListener) {
        this.items = items;
        this.layoutId = layoutId;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The returned holder has to be an ItemViewHolder, because onBindViewHolder casts to it.
        return ViewHolderFactory.createViewHolder(this, parent, layoutId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(getItem(position), position);
    }

    public void setItems(List<T> items) {
        // Swaps the reference only; no change notification is sent from here.
        this.items = items;
    }

    public T getItem(int position) {
        // Positions at or past the count give null, e.g. with 3 items position 3 returns null.
        return position < getItemCount() ? items.get(position) : null;
    }

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T data, int position);
    }
}
