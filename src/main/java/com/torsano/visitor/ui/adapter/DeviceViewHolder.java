/*
 * Shows an access device's name and signal strength in a list row. Both child views are looked up
 * once in the constructor and reused on each bind as rows are recycled.
 */
package com.torsano.visitor.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.R;
import com.torsano.visitor.base.ItemViewHolder;
import com.torsano.visitor.base.ListAdapter;
import com.torsano.visitor.ui.view.SignalView;

/**
 * 门禁设备：名称和信号强度
 */
public class DeviceViewHolder extends ItemViewHolder<TallenoDevice> {

    private TextView nameView;
    private SignalView signalView;

    public DeviceViewHolder(ListAdapter adapter, View itemView) {
        super(adapter, itemView);
        nameView = (TextView) itemView.findViewById(R.id.item_device_tv_name);
        signalView = (SignalView) itemView.findViewById(R.id.item_device_signal);
    }

    @Override
    public void bind(TallenoDevice device, int position) {
        nameView.setText(device.getDeviceName());
        // The RSSI is passed to the signal view unchanged.
        signalView.setSignal(device.getRssi());
    }
}
