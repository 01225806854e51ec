package nl.lannora.www.mbdcreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Does what a person does on the main screen under the host: types a code and Enter into a send
 * field, then waits on the main looper until the message view gets its new top line.
 */
final class Keyboard {
    private Keyboard() {
    }

    static String send(EditText field, TextView messages, String code) {
        CharSequence before = messages.getText().toString();
        field.requestFocus();
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            field.dispatchKeyEvent(event);
        }
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> !messages.getText().toString().equals(before));
        return messages.getText().toString().split(System.getProperty("line.separator"))[0];
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not change in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
