/*
 * Drives TextField's static calls against the EditText that NuoActivityGame keeps among its
 * content view's children. It checks what the field shows and, through GameHost.takeEngineLines,
 * which events reach the engine. Each TextField call is followed by an idle of the main looper
 * before anything is checked. The first test covers open, keyboard height, Done, Back, setText,
 * setPosition, pause and resume, and close. The second covers the character filters picked by
 * open's sixth argument, 1 and 2.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TextFieldTest
{
    /**
     * Looks only at the direct children of the content view and fails the test if none of them is
     * an EditText.
     */
    private static EditText field(NuoActivityGame game)
    {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof EditText)
                return (EditText) content.getChildAt(i);
        throw new AssertionError("no text field");
    }

    @Test
    public void typingDoneAndBackReachTheEngine()
    {
        ActivityController<NuoActivityGame> controller = GameHost.start(new Intent()).visible();
        NuoActivityGame game = controller.get();
        EditText field = field(game);
        // Drains the lines that startup produced, so the final checks see only this test's events.
        GameHost.takeEngineLines();
        // The keyboard shows only for the view that has the focus.
        boolean[] focusedWhenShown = new boolean[1];
        // Records, at the moment the keyboard is shown, whether it is shown and whether the field
        // holds the focus at that time.
        shadowOf(game.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(shown -> focusedWhenShown[0] = shown && field.isFocused());
        TextField.open("abc", 10, 20, 300, 40, 1, false);
        ShadowLooper.idleMainLooper();
        assertTrue(focusedWhenShown[0]);
        // A keyboard over half the window: the root is twice the visible frame.
        View decor = game.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // Laying out the root at twice the visible height and then dispatching a global layout
        // makes the keyboard appear to cover half the window. The engine is expected to get
        // keyboardHeight(0.5) for this.
        decor.layout(0, 0, decor.getWidth(), visible.height() * 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, field.getVisibility());
        // The field keeps the y of 20 that open gave it even with the keyboard up.
        assertEquals(20f, field.getY(), 0f);
        // Argument 1 of open gives the email variation; the mask removes the class bits so that
        // only the variation is compared.
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType() & InputType.TYPE_MASK_VARIATION);

        field.getText().append("de");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The new text and position are checked only after the looper runs, like the changes
        // before them.
        TextField.setText("xyz");
        TextField.setPosition(5, 6, 100, 40);
        ShadowLooper.idleMainLooper();
        assertEquals("xyz", field.getText().toString());
        assertEquals(5f, field.getX(), 0f);
        // Paused and resumed, the field stays open with its text.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("xyz", field.getText().toString());
        TextField.close();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, field.getVisibility());
        String lines = GameHost.takeEngineLines();
        // Events 0, 2 and 3 each carry the field's text at that moment: "abc" from open, and
        // "abcde" once "de" has been typed.
        assertTrue(lines, lines.contains("TextField.keyboardTextEvent(0, abc)\n"));
        assertTrue(lines, lines.contains("TextField.keyboardTextEvent(2, abcde)\n"));
        assertTrue(lines, lines.contains("TextField.keyboardTextEvent(3, abcde)\n"));
        assertTrue(lines, lines.contains("TextField.keyboardHeight(0.5)\n"));
    }

    @Test
    public void filterKeepsOnlyTheAllowedCharacters()
    {
        EditText field = field(GameHost.start(new Intent()).get());
        TextField.open("", 0, 0, 100, 40, 2, false);
        ShadowLooper.idleMainLooper();
        // Every append passes through the filter. "7" is dropped as a leading digit and "!" is
        // dropped, so "a" and "b2" remain, which gives "ab2".
        field.getText().append("7");
        field.getText().append("a!");
        field.getText().append("b2");
        assertEquals("ab2", field.getText().toString());
        // Only the first character may not be a digit.
        field.getText().clear();
        // With a letter first, a following digit is allowed.
        field.getText().append("a1");
        assertEquals("a1", field.getText().toString());

        TextField.open("", 0, 0, 100, 40, 1, false);
        ShadowLooper.idleMainLooper();
        // Under type 1 the address characters are kept and only "#" is dropped.
        field.getText().append("me@x.org#");
        assertEquals("me@x.org", field.getText().toString());
    }
}
