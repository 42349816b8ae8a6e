/*
 * A KeyboardView subclass with only the constructor that layout inflation calls; it adds no
 * behaviour.
 */
package nl.belratro.taiclock;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class HexadecimalKeyboardView extends KeyboardView {

    public HexadecimalKeyboardView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
