/*
 * Binds a building row by showing the building's name. The row view itself is the TextView.
 */
package com.torsano.visitor.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.torsano.visitor.base.ItemViewHolder;
import com.torsano.visitor.base.ListAdapter;
import com.torsano.visitor.model.bean.BuildInfo;

/**
 * 楼栋：名称
 */
public class BuildingViewHolder extends ItemViewHolder<BuildInfo> {

    public BuildingViewHolder(ListAdapter adapter, View itemView) {
        super(adapter, itemView);
    }

    /**
     * The cast throws ClassCastException unless the inflated layout root is a TextView.
     */
    @Override
    public void bind(BuildInfo info, int position) {
        ((TextView) itemView).setText(info.getBuildingName());
    }
}
