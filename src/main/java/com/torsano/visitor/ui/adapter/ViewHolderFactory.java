/*
 * Creates list view holders by item type. Each row layout is inflated with the parent for its
 * layout params but not attached, since RecyclerView attaches rows itself.
 */
package com.torsano.visitor.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsano.visitor.R;
import com.torsano.visitor.base.ListAdapter;

/**
 * 列表子项：2 门禁设备，3 楼栋
 */
public class ViewHolderFactory {

    public static RecyclerView.ViewHolder createViewHolder(ListAdapter adapter, ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case 2:
                return new DeviceViewHolder(adapter, inflater.inflate(R.layout.item_device, parent, false));
            case 3:
                return new BuildingViewHolder(adapter, inflater.inflate(R.layout.item_building, parent, false));
            default:
                // Any type other than 2 or 3 throws, so the adapter must report only these view
                // types.
                throw new IllegalArgumentException("unknown item type " + type);
        }
    }
}
