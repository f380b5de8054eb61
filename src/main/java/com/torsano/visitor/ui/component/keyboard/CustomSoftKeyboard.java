/*
 * Numeric keypad view that shows twelve keys in a 3-column grid and writes each press into a
 * target TextView. KeyboardAdapter renders the keys and calls back onKeyPressed. That method edits
 * a character buffer, enforces maxLength and pushes the buffer, translated when a translator is
 * set, into the target. Call setTargetView before any key is pressed, because onKeyPressed reads
 * the target's text. setMaxLength and setInputParse may be called at any time and apply from the
 * next press.
 */
package com.torsano.visitor.ui.component.keyboard;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torsano.visitor.callback.KeyboardListener;
import com.torsano.visitor.callback.Translator;
import com.torsano.visitor.model.bean.SoftKeyboardKey;
import com.torsano.visitor.ui.decoration.GridDividerDecoration;
import com.torsano.visitor.ui.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Keypad view laid out as a 3-column grid. Each press edits the raw input buffer held by the
 * target ClearEditText (of a plain TextView: its text), then shows that buffer in the target,
 * passed through the translator when one is set.
 */
public class CustomSoftKeyboard extends RecyclerView implements KeyboardListener {

    /**
     * Built in initView but attached only in onFinishInflate, so the keys appear once the view is
     * inflated from a layout.
     */
    KeyboardAdapter adapter;
    TextView targetView;
    /**
     * Maximum buffer length; zero or a negative value means no limit, because the check in
     * onKeyPressed requires maxLength > 0.
     */
    int maxLength;

    /**
     * Optional; when null the buffer is shown unchanged.
     */
    Translator inputParser;

    public CustomSoftKeyboard(Context context) {
        super(context);
        initView(context);
    }

    public CustomSoftKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Three columns turn the twelve keys from buildKeys into four rows: 1 2 3, 4 5 6, 7 8 9,
        // then * 0 #.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        setLayoutManager(layoutManager);
        addItemDecoration(new GridDividerDecoration(context));
        adapter = new KeyboardAdapter(buildKeys(),this);
    }

    /**
     * Keys are listed row by row in phone-keypad order, with name and value equal. None sets a
     * drawable, so KeyboardAdapter draws each one as text.
     */
    private List<SoftKeyboardKey> buildKeys() {
        List<SoftKeyboardKey> keys = new ArrayList<>(12);
        SoftKeyboardKey key1 = new SoftKeyboardKey();
        key1.setName("1");
        key1.setValue("1");
        keys.add(key1);
        SoftKeyboardKey key2 = new SoftKeyboardKey();
        key2.setName("2");
        key2.setValue("2");
        keys.add(key2);
        SoftKeyboardKey key3 = new SoftKeyboardKey();
        key3.setName("3");
        key3.setValue("3");
        keys.add(key3);
        SoftKeyboardKey key4 = new SoftKeyboardKey();
        key4.setName("4");
        key4.setValue("4");
        keys.add(key4);
        SoftKeyboardKey key5 = new SoftKeyboardKey();
        key5.setName("5");
        key5.setValue("5");
        keys.add(key5);
        SoftKeyboardKey key6 = new SoftKeyboardKey();
        key6.setName("6");
        key6.setValue("6");
        keys.add(key6);
        SoftKeyboardKey key7 = new SoftKeyboardKey();
        key7.setName("7");
        key7.setValue("7");
        keys.add(key7);
        SoftKeyboardKey key8 = new SoftKeyboardKey();
        key8.setName("8");
        key8.setValue("8");
        keys.add(key8);
        SoftKeyboardKey key9 = new SoftKeyboardKey();
        key9.setName("9");
        key9.setValue("9");
        keys.add(key9);
        SoftKeyboardKey keyStar = new SoftKeyboardKey();
        keyStar.setName("*");
        keyStar.setValue("*");
        keys.add(keyStar);
        SoftKeyboardKey key0 = new SoftKeyboardKey();
        key0.setName("0");
        key0.setValue("0");
        keys.add(key0);
        SoftKeyboardKey keySharp = new SoftKeyboardKey();
        keySharp.setName("#");
        keySharp.setValue("#");
        keys.add(keySharp);
        return keys;
    }

    @Override
    public void onKeyPressed(SoftKeyboardKey key) {
        if (key == null) {
            return;
        }
        String value = key.getValue();
        // A ClearEditText target holds the raw buffer; a plain TextView's buffer is its text. A key
        // with no value, or a value the target rejects, changes nothing.
        if(TextUtils.isEmpty(value) || targetView instanceof ClearEditText && !((ClearEditText) targetView).isInputValid(value)){
           return;
        }
        StringBuilder sourceInputSb = targetView instanceof ClearEditText ? ((ClearEditText) targetView).getSourceInputSb() : new StringBuilder(targetView.getText());
        // A key whose value is "x" deletes the last character; with an empty buffer there is
        // nothing to delete, and the target is not redrawn.
        if (value.equals("x")) {
            if (!TextUtils.isEmpty(sourceInputSb)) {
                sourceInputSb = sourceInputSb.deleteCharAt(sourceInputSb.length() - 1);
            } else {
                return;
            }
        } else {
            // Appends stop once the buffer reaches maxLength: with maxLength 4 and buffer "1234",
            // pressing 5 returns without change, while deleting is still allowed.
            if(targetView != null && maxLength > 0 && sourceInputSb.length() >= maxLength){
                return;
            }
            sourceInputSb.append(value);
        }
        if (targetView != null) {
            // The translator receives the whole buffer on every press, not only the new character,
            // so its output replaces the target's text entirely.
            String translated = inputParser == null ? sourceInputSb.toString() : inputParser.translate(sourceInputSb.toString());
            targetView.setText(translated);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setAdapter(adapter);
    }

    public void setInputParse(Translator translator){
        inputParser = translator;
    }


    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setTargetView(TextView targetView){
        this.targetView = targetView;
    }

    /**
     * This overload is chosen at compile time for ClearEditText arguments and stores the same
     * field; onKeyPressed then uses its instanceof check to read the ClearEditText buffer.
     */
    public void setTargetView(ClearEditText targetView){
        this.targetView = targetView;
        if(this.targetView != null){

        }
    }
}
