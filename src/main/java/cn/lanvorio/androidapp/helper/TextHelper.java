package cn.lanvorio.androidapp.helper;

import android.widget.EditText;

public class TextHelper {

    /**
     * null and "" are empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True when any of the texts is empty.
     */
    public static boolean isEmpty(String... texts) {
        for (String text : texts) {
            if (isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field holding only spaces counts as empty.
     */
    public static boolean isEmpty(EditText editText) {
        return isEmpty(editText.getText().toString().trim());
    }

    /**
     * 6 to 16 letters or digits.
     */
    public static boolean isPasswordValid(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }

    /**
     * Puts count copies of prefix before text, e.g. ("101", "0", 2) gives "00101". A count of 0
     * or less leaves text as it is.
     */
    public static String preConcat(String text, String prefix, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(prefix);
        }
        return builder.append(text).toString();
    }
}
