/*
 * Text field with a clear button in its right drawable slot, shown only while the field is focused
 * and not empty. With deletion disabled, a touch on the button clears everything. With deletion
 * enabled, a tap deletes one character and a press of at least 500 ms clears everything. Text
 * changes are passed on to an optional TextChangeListener, and an android:maxLength attribute is
 * enforced by a filter that shows a toast at the limit. In custom-keyboard mode, single deletes
 * shorten the raw input in sourceInputSb rather than the displayed text.
 */
package com.torsano.visitor.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.torsano.visitor.R;
import com.torsano.visitor.callback.Translator;
import com.torsano.visitor.ui.component.timer.DelayedTask;
import com.torsano.visitor.utils.LogUtils;

import java.util.List;
import java.util.regex.Pattern;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {


    private boolean focused;
    /**
     * Taken from the right drawable the layout set, or else a bundled icon; kept while hidden so
     * it can be put back.
     */
    private Drawable clearDrawable;

    /**
     * 记录清除按钮的touch事件时间
     */
    long lastTouchTime;

    /**
     * Milliseconds; schedules longPressTask and, on release, decides whether the press counted as
     * long.
     */
    final int longPressDelay = 500;
    boolean deleteEnabled;
    /**
     * Raw input for custom-keyboard mode; this class only shortens or empties it, and the getter
     * returns this live builder.
     */
    private StringBuilder sourceInputSb = new StringBuilder();

    private Translator inputParser;
    private boolean byCustomKeyboard = false;

    private List<Pattern> patterns;

    public void setByCustomKeyboard(boolean byCustomKeyboard) {
        this.byCustomKeyboard = byCustomKeyboard;
    }

    /**
     * 清楚按钮事件
     */
    boolean touchInClearButton;

    /**
     * Clears only the displayed text while the finger is still down; the release after it runs
     * clearText, which also empties sourceInputSb.
     */
    DelayedTask<ClearEditText> longPressTask = new DelayedTask<ClearEditText>(this) {
        @Override
        public void onRun() {
            setText("");
        }
    };

    private String lengthHint = "";
    private Boolean lengthHintVisible = true;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr
                .editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        init();
        applyMaxLengthFilter(set, context);

    }

    /**
     * 初始化EditText
     */
    private void init() {
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.mipmap.ic_et_clear);
        }
        // Bounds must be set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws with the bounds the drawable already has.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable
                .getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 根据maxLength属性设置长度过滤
     */
    private void applyMaxLengthFilter(AttributeSet set, Context context) {
        int defaultMaxLength = -1;//无限个
        // Read from the raw attributes in the android namespace; a missing attribute or a null set
        // gives -1, meaning no limit.
        final int maxLength = set == null ? defaultMaxLength : set.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "maxLength", defaultMaxLength);
        if (maxLength > -1) {
            // setFilters replaces the whole filter array, so this filter takes the place of the
            // length filter TextView builds from the same attribute.
            setFilters(new InputFilter[]{new MaxLengthFilter(maxLength, context)});
        }
    }


    class MaxLengthFilter implements InputFilter {
        private final int maxLength;
        private Context context;

        public MaxLengthFilter(int max, Context context) {
            maxLength = max;
            this.context = context;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            // Room left after removing the replaced range: with maxLength 6, 5 chars present and
            // nothing selected, pasting "abc" gives keep 1, so the last branch inserts only "a".
            int keep = maxLength - (dest.length() - (dend - dstart));
            if (keep <= 0) {
                if (lengthHintVisible) {
                    if (TextUtils.isEmpty(lengthHint)) {
                        Toast.makeText(context, "密码最多" + maxLength + "位", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, lengthHint + "最多" + maxLength + "位", Toast.LENGTH_SHORT).show();
                    }
                }
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                keep += start;
                // Keeps a surrogate pair whole: a trailing high surrogate is dropped too, and if
                // nothing is left the insertion is rejected.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }

        }
    }

    private void deleteLast() {
        // Removes the last raw character and rebuilds the display from the whole buffer, through
        // inputParser when one is set; an empty buffer leaves the text as it is.
        if (byCustomKeyboard) {
            String str;
            LogUtils.debug("clearTouch doDelete sourceInputSb.length = " + sourceInputSb.length());
            if (sourceInputSb.length() > 0) {
                sourceInputSb.delete(sourceInputSb.length() - 1, sourceInputSb.length());
                LogUtils.debug("clearTouch doDelete sourceInputSb.length 222 = " + sourceInputSb.length());
                str = inputParser == null ? sourceInputSb.toString() : inputParser.translate(sourceInputSb.toString());
                setText(str);
            }
        } else {
            // The displayed text loses its last character and is passed through inputParser again
            // before it is shown.
            String str = getText() == null ? null : getText().toString();
            if (str != null && str.length() > 0) {
                str = str.substring(0, str.length() - 1);
                setText(inputParser != null ? inputParser.translate(str) : str);
            }
        }
    }

    private void clearText() {
        setText("");
        sourceInputSb.delete(0, sourceInputSb.length());
    }

    /**
     * Every non-null pattern must match the whole string; with no patterns set, any string passes.
     */
    public boolean isInputValid(String str) {
        if (patterns == null || patterns.size() <= 0) {
            return true;
        }
        for (Pattern pattern : patterns) {
            if (pattern != null && !pattern.matcher(str).matches()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (textChangeListener != null) {
            textChangeListener.onAfterChanged(editable);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (textChangeListener != null) {
            textChangeListener.onBeforeChanged(charSequence);
        }
    }

    public StringBuilder getSourceInputSb() {
        return sourceInputSb;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        this.focused = b;
        if (b) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.focused) {
            setClearIconVisible(s.length() > 0);
        }
        if (textChangeListener != null) {
            textChangeListener.onChanged(s);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Drawable[] drawables = getCompoundDrawables();
            if (drawables[2] != null) {
                // The hit zone is the right drawable area widened by space10 on each side: from
                // width minus total right padding (drawable and its padding) minus space10, up to
                // width minus plain right padding plus space10.
                touchInClearButton = event.getX() > (getWidth() - getTotalPaddingRight() - getResources().getDimension(R.dimen.space10))
                        && event.getX() < (getWidth() - getPaddingRight() + getResources().getDimension(R.dimen.space10));

                // A press in the zone with deletion enabled starts the long-press timer and
                // records when it began.
                if (touchInClearButton && deleteEnabled) {
                    lastTouchTime = System.currentTimeMillis();
                    postDelayed(longPressTask, longPressDelay);
                }
            }
            LogUtils.debug("clearTouch ACTION_DOWN touchInClearBtn = " + touchInClearButton);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(longPressTask);
            LogUtils.debug("clearTouch ACTION_UP touchInClearBtn = " + touchInClearButton);
            if (touchInClearButton) {
                if (deleteEnabled) {
                    // Released at least 500 ms after the press clears everything; an earlier
                    // release deletes one character.
                    if (System.currentTimeMillis() - lastTouchTime >= longPressDelay) {
                        clearText();
                    } else {
                        deleteLast();
                    }
                } else {
                    clearText();
                }
                touchInClearButton = false;
            }
            lastTouchTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPressTask);
            touchInClearButton = false;
        }
        // The event always reaches the EditText as well, so normal cursor and focus handling still
        // runs.
        return super.onTouchEvent(event);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
        // Padding is a third of the icon's minimum width, so 48 px gives 16 px, and it is applied
        // even while the icon is hidden.
        setCompoundDrawablePadding(clearDrawable.getMinimumWidth() / 3);
    }


    public void setDelete(boolean delete) {
        this.deleteEnabled = delete;
    }


    public void setInputParse(Translator inputParse) {
        this.inputParser = inputParse;
    }

    public void setLengthHint(String lengthHint) {
        this.lengthHint = lengthHint;
    }

    public void setLengthHintVisible(boolean visible) {
        lengthHintVisible = visible;
    }

    public void setOnTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }


    public interface TextChangeListener {
        void onChanged(CharSequence str);

        void onAfterChanged(Editable editable);

        void onBeforeChanged(CharSequence str);
    }

    TextChangeListener textChangeListener;


    public void setSourceInputSb(StringBuilder sourceInputSb) {
        this.sourceInputSb = sourceInputSb;
    }
}
