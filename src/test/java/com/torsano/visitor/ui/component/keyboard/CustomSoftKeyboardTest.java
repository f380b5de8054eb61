/*
 * Checks that CustomSoftKeyboard, built in code, writes pressed keys into the view given to
 * setTargetView, both for a plain TextView and for a ClearEditText. press builds one
 * SoftKeyboardKey per value, using the value as both name and value, and hands the keys to
 * onKeyPressed in order.
 */
package com.torsano.visitor.ui.component.keyboard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.torsano.visitor.model.bean.SoftKeyboardKey;
import com.torsano.visitor.ui.view.ClearEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keypad made in code types into the view it is given. */
@RunWith(RobolectricTestRunner.class)
public class CustomSoftKeyboardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void press(CustomSoftKeyboard keyboard, String... values) {
        for (String value : values) {
            SoftKeyboardKey key = new SoftKeyboardKey();
            key.setName(value);
            key.setValue(value);
            keyboard.onKeyPressed(key);
        }
    }

    @Test
    public void thePlainTextViewItIsGivenShowsTheKeys() {
        CustomSoftKeyboard keyboard = new CustomSoftKeyboard(context);
        TextView target = new TextView(context);
        keyboard.setTargetView(target);
        // After pressing 0, 5, x and 2 the view holds 02, so the x key never appears as text.
        press(keyboard, "0", "5", "x", "2");
        assertEquals("02", target.getText().toString());
    }

    @Test
    public void aClearFieldMadeInCodeTakesTheKeys() {
        CustomSoftKeyboard keyboard = new CustomSoftKeyboard(context);
        ClearEditText field = new ClearEditText(context);
        keyboard.setTargetView(field);
        press(keyboard, "0", "5", "0", "2");
        // The field's source buffer and its shown text must both hold the four digits.
        assertEquals("0502", field.getSourceInputSb().toString());
        assertEquals("0502", field.getText().toString());
    }
}
