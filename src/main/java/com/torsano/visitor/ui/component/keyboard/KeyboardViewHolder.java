/*
 * Holds one keypad cell and caches its text and image children, looked up once by id, so
 * KeyboardAdapter.bindKey can show one and hide the other for each key without repeated
 * findViewById calls.
 */
package com.torsano.visitor.ui.component.keyboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsano.visitor.R;

public class KeyboardViewHolder extends RecyclerView.ViewHolder {

    private TextView keyText;
    private ImageView keyImage;

    public KeyboardViewHolder(View itemView) {
        super(itemView);
        keyText = (TextView) itemView.findViewById(R.id.keyboard_tv_key);
        keyImage = (ImageView) itemView.findViewById(R.id.keyboard_iv_key);
    }

    public TextView getKeyText() {
        return keyText;
    }

    public ImageView getKeyImage() {
        return keyImage;
    }
}
