/*
 * Checks TextHelper's emptiness rules, password length and character rule, and left padding, plus
 * FileHelper.readFile on text whose multibyte character straddles a chunk boundary.
 */
package cn.lanvorio.androidapp.helper;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {

    @Test
    public void emptyRules() {
        // The cast selects the String overload: null and "" are empty, but one space is not.
        assertTrue(TextHelper.isEmpty((String) null));
        assertTrue(TextHelper.isEmpty(""));
        assertFalse(TextHelper.isEmpty(" "));
        // social login: token and uid must both be there
        assertTrue(TextHelper.isEmpty("token", null));
        assertFalse(TextHelper.isEmpty("token", "uid"));

        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        // Unlike a String, an EditText holding only spaces counts as empty, while text with a
        // letter inside spaces does not.
        editText.setText("   ");
        assertTrue(TextHelper.isEmpty(editText));
        editText.setText(" a ");
        assertFalse(TextHelper.isEmpty(editText));
    }

    @Test
    public void passwordValidity() {
        // Six and sixteen characters pass and five and seventeen fail, so the allowed length is 6
        // to 16; a space fails even within that length.
        assertTrue(TextHelper.isPasswordValid("abc123"));
        assertTrue(TextHelper.isPasswordValid("abcdefgh12345678"));
        assertFalse(TextHelper.isPasswordValid("abc12"));
        assertFalse(TextHelper.isPasswordValid("abcdefgh123456789"));
        assertFalse(TextHelper.isPasswordValid("abc 123"));
    }

    @Test
    public void fileWithACharacterAcrossTheReadChunks() throws Exception {
        StringBuilder text = new StringBuilder();
        // With 1023 one-byte letters first, the first CJK character starts at byte 1023 and, in
        // UTF-8, runs over the 1024-byte mark.
        for (int i = 0; i < 1023; i++) {
            text.append('a');
        }
        text.append("蓝色理疗");
        File file = File.createTempFile("text", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.toString().getBytes());
        assertEquals(text.toString(), FileHelper.readFile(file));
    }

    @Test
    public void padding() {
        // preConcat puts count copies of the pad before the text: count 2 gives "00101", while 0
        // or a negative count leaves "101" as it is.
        assertEquals("00101", TextHelper.preConcat("101", "0", 2));
        assertEquals("101", TextHelper.preConcat("101", "0", 0));
        assertEquals("101", TextHelper.preConcat("101", "0", -1));
    }
}
