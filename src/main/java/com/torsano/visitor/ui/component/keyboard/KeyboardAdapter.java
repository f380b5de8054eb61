/*
 * Adapter that turns a list of SoftKeyboardKey into grid cells and forwards clicks to a
 * KeyboardListener. Each new cell is stretched so that all rows together fill the parent's height,
 * either at once or after the parent's first layout. Binding then shows either the key's image or
 * its text value and wires its click.
 */
package com.torsano.visitor.ui.component.keyboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torsano.visitor.R;
import com.torsano.visitor.callback.KeyboardListener;
import com.torsano.visitor.model.bean.SoftKeyboardKey;

import java.util.List;

public class KeyboardAdapter extends RecyclerView.Adapter {

    private List<SoftKeyboardKey> keys;

    private KeyboardListener listener;

    public KeyboardAdapter(List<SoftKeyboardKey> keys, KeyboardListener listener) {
        this.keys = keys;
        this.listener = listener;
    }

    /**
     * Splits the parent height evenly among the rows after subtracting one divider per row. For
     * example, 12 keys give ceil(12/3) = 4 rows, and a 400 px parent with a 2 px space1 divider
     * gives (400 - 8) / 4 = 98 px per key. Integer division drops any remainder.
     */
    private void adjustKeyHeight(Context context, View itemView, ViewGroup parent) {
        int rows = (int) Math.ceil(getItemCount() / 3f);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        int parentHeight = parent.getHeight();
        int dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.space1);
        int itemHeight = (parentHeight - dividerHeight * rows) / rows;
        params.height = itemHeight;
        itemView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return keys == null ? 0 : keys.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createKeyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindKey((KeyboardViewHolder) holder, position);
    }

    public void bindKey(KeyboardViewHolder holder, int position) {
        final SoftKeyboardKey key = keys.get(position);
        // A non-zero drawable id means an image key; otherwise the key's value, not its name, is
        // used as the label.
        if (key.getDrawableId() != 0) {
            holder.getKeyText().setVisibility(View.GONE);
            holder.getKeyImage().setVisibility(View.VISIBLE);
            holder.getKeyImage().setImageResource(key.getDrawableId());
        } else {
            holder.getKeyText().setVisibility(View.VISIBLE);
            holder.getKeyText().setText(key.getValue());
            holder.getKeyImage().setVisibility(View.GONE);
        }
        // Clearing the listener matters because holders are recycled: a cell reused for a key
        // without a value must not keep the previous key's click handler.
        if (TextUtils.isEmpty(key.getValue())) {
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onKeyPressed(key);
                    }
                }
            });
        }
    }

    public KeyboardViewHolder createKeyViewHolder(final ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_keyboard, parent, false);
        KeyboardViewHolder holder = new KeyboardViewHolder(itemView);
        if(parent.getHeight() > 0){
            adjustKeyHeight(context, itemView, parent);
        } else {
            // the parent has no height yet, size the key once it has been laid out
            parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    adjustKeyHeight(context, itemView, parent);
                    // Removing the listener after its first call keeps later layout passes from
                    // resizing the cell again; each deferred cell registers its own listener.
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        return holder;
    }
}
