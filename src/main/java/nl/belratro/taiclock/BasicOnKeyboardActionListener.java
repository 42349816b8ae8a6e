package nl.belratro.taiclock;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Types the keys of a keypad view into its EditText at the cursor. The delete key removes the
 * character before the cursor; the cursor keys move it, since the dialogs keep touches off the field.
 */
public class BasicOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {

    private final EditText mTargetEditText;

    public BasicOnKeyboardActionListener(EditText targetEditText) {
        mTargetEditText = targetEditText;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        Editable editable = mTargetEditText.getText();
        int cursor = Math.max(mTargetEditText.getSelectionStart(), 0);
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                if (cursor > 0) editable.delete(cursor - 1, cursor);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (cursor > 0) mTargetEditText.setSelection(cursor - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (cursor < editable.length()) mTargetEditText.setSelection(cursor + 1);
                break;
            default:
                editable.insert(cursor, Character.toString((char) primaryCode));
                break;
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
