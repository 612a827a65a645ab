/*
 * Drives input, date, password and textarea boxes through their native widgets and checks what
 * reaches the element and the page script. Text is set directly on the EditTextField or EditText
 * inside each box, dialogs are found through Robolectric's latest-dialog shadow, and the main
 * looper is idled after each action so listeners and formatting run before the assertions.
 * findEdit digs the editable field out of a TextArea's view tree.
 */
package cn.valbetor.tiny.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

import cn.valbetor.tiny.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
public class UiInputTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void typedTextReachesTheScriptAndScriptDrivesTheField() throws Exception {
        page = UiPages.open("<input id=\"in\"></input>", "#in { width: 300; height: 40; }",
                "document.getElementById('in').addEventListener('textChange', function(t){ out(t); });");
        // Setting the text on the inner field simulates typing; the textChange listener and the
        // value attribute must both see it.
        EditTextField field = ((Input) page.box("in")).getEditText();
        field.setText("hello");
        TestWaits.idle(200);
        assertEquals("hello", page.out());
        assertEquals("hello", page.el("in").getAttribute("value"));

        // Style and attribute changes made from script are applied to the native field on the main
        // thread, hence the idle after each before checking the text and the enabled state.
        UiPages.eval("document.getElementById('in').setStyle('font-fit', '42')");
        TestWaits.idle(200);
        assertTrue(field.getText().toString().contains("42"));
        UiPages.eval("document.getElementById('in').setAttribute('disable', 'true')");
        TestWaits.idle(200);
        assertFalse(field.isEnabled());
    }

    @Test
    public void typedValuesAreFormattedByType() throws Exception {
        page = UiPages.open("<input id=\"card\" type=\"bankCard\"></input><input id=\"cash\" type=\"cash\"></input>"
                        + "<input id=\"dig\" type=\"digital\" fixed=\"2\"></input>",
                "#card { width: 300; height: 40; } #cash { width: 300; height: 40; } #dig { width: 300; height: 40; }", null);
        EditTextField card = ((Input) page.box("card")).getEditText();
        card.setText("12345678");
        EditTextField cash = ((Input) page.box("cash")).getEditText();
        cash.setText("1234567");
        TestWaits.idle(200);
        // bankCard groups digits in fours, so 12345678 becomes "1234 5678"; cash adds thousands
        // separators, so 1234567 becomes "1,234,567".
        assertEquals("1234 5678", card.getText().toString());
        assertEquals("1,234,567", cash.getText().toString());
        EditTextField digits = ((Input) page.box("dig")).getEditText();
        // No idle runs between appended characters, so any filtering has to happen as each
        // character lands; the expected "1.23" keeps the two decimals fixed="2" allows, with the
        // trailing 9 refused.
        for (char c : ".1.239".toCharArray()) {
            digits.getText().append(String.valueOf(c));
        }
        assertEquals("1.23", digits.getText().toString());
    }

    @Test
    public void pickedDateShowsInTheFieldAndReachesTheScript() throws Exception {
        page = UiPages.open("<date id=\"d\" value=\"2024-01-15\"></date>", "#d { width: 300; height: 40; }",
                "document.getElementById('d').addEventListener('textChange', function(t){ out(t); });");
        UiPages.tap(page.box("d"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so January shows as 0, and updateDate(2024, 2, 5)
        // picks March 5, which reaches the script and the field as "2024-03-05".
        assertEquals(2024, dialog.getDatePicker().getYear());
        assertEquals(0, dialog.getDatePicker().getMonth());
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWaits.idle(300);
        assertEquals("2024-03-05", page.out());
        assertEquals("2024-03-05", ((Input) page.box("d")).getEditText().getText().toString());
    }

    @Test
    public void numberInputDropsSpacesInsideTheText() throws Exception {
        page = UiPages.open("<input id=\"num\" type=\"number\"></input>", "#num { width: 300; height: 40; }", null);
        EditTextField num = ((Input) page.box("num")).getEditText();
        // The number type strips the inner space, so "12 34" becomes "1234".
        num.setText("12 34");
        TestWaits.idle(200);
        assertEquals("1234", num.getText().toString());
    }

    @Test
    public void dateWithAFormatOpensThePickerOnItsValue() throws Exception {
        // The value is read with the given dd-MM-yyyy pattern, so "15-01-2024" opens the picker on
        // year 2024, month 0, day 15.
        page = UiPages.open("<date id=\"d\" format=\"dd-MM-yyyy\" value=\"15-01-2024\"></date>",
                "#d { width: 300; height: 40; }", null);
        UiPages.tap(page.box("d"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, dialog.getDatePicker().getYear());
        assertEquals(0, dialog.getDatePicker().getMonth());
        assertEquals(15, dialog.getDatePicker().getDayOfMonth());
    }

    @Test
    public void dateRangeIsReadInTheFormOfItsValueInEnglishToo() throws Exception {
        page = UiPages.open("<date id=\"d\" value=\"2024-01-15\" minDate=\"2024-01-10\" maxDate=\"2024-01-20\"></date>",
                "#d { width: 300; height: 40; }", null);
        // Switching the page language to English before the tap checks that minDate and maxDate
        // are still parsed in the yyyy-MM-dd form of the value.
        UiPages.eval("window.setLang('en')");
        UiPages.tap(page.box("d"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker bounds are in milliseconds; formatting them back with the same pattern
        // compares whole days and ignores the time of day.
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2024-01-10", form.format(new java.util.Date(dialog.getDatePicker().getMinDate())));
        assertEquals("2024-01-20", form.format(new java.util.Date(dialog.getDatePicker().getMaxDate())));
    }

    @Test
    public void pinPadKeysReachTheScript() throws Exception {
        page = UiPages.open("<password id=\"pw\" length=\"4\"></password>", "#pw { width: 300; height: 50; }",
                "document.getElementById('pw').addEventListener('textChange', function(v, n){ out(v + ':' + n); });");
        UiPages.tap(page.box("pw"));
        Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad.isShowing());
        TextView key = pad.findViewById(R.id.password_3);
        key.performClick();
        pad.findViewById(R.id.password_5).performClick();
        TestWaits.idle(200);
        assertEquals("35:2", page.out());
        pad.findViewById(R.id.password_clear).performClick();
        TestWaits.idle(200);
        assertEquals("3:1", page.out());
    }

    @Test
    public void textareaTextReachesTheScript() throws Exception {
        page = UiPages.open("<textarea id=\"ta\"></textarea>", "#ta { width: 300; height: 100; }",
                "document.getElementById('ta').addEventListener('textChange', function(t){ out(t); });");
        TextArea area = (TextArea) page.box("ta");
        // The EditText sits somewhere inside the TextArea's view tree, so it is searched for
        // rather than taken from a fixed child index.
        EditText field = findEdit(area);
        field.setText("two\nlines");
        TestWaits.idle(200);
        assertEquals("two\nlines", page.out());
    }

    @Test
    public void pinPadDoneKeepsTheEnteredValue() throws Exception {
        page = UiPages.open("<password id=\"pw\" length=\"4\"></password>", "#pw { width: 300; height: 50; }", null);
        UiPages.tap(page.box("pw"));
        Dialog pad = ShadowDialog.getLatestDialog();
        pad.findViewById(R.id.password_3).performClick();
        pad.findViewById(R.id.password_5).performClick();
        pad.findViewById(R.id.password_done).performClick();
        TestWaits.idle(200);
        assertFalse(pad.isShowing());
        // Reading value through script after done shows the pad handed its digits to the element
        // before it closed.
        UiPages.eval("out(document.getElementById('pw').attributeForName('value'))");
        TestWaits.idle(100);
        assertEquals("35", page.out());
    }

    @Test
    public void textareaScriptValueIsCutToMaxLength() throws Exception {
        page = UiPages.open("<textarea id=\"ta\" maxLength=\"5\"></textarea>", "#ta { width: 300; height: 100; }", null);
        // maxLength also limits values set from script: "abcdefgh" is cut to its first five
        // characters, "abcde".
        UiPages.eval("document.getElementById('ta').setAttribute('value', 'abcdefgh')");
        TestWaits.idle(200);
        assertEquals("abcde", findEdit((TextArea) page.box("ta")).getText().toString());
    }

    /**
     * Depth-first search over the children in order, returning the first EditText found at any
     * depth, or null when the subtree holds none.
     */
    private static EditText findEdit(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View v = group.getChildAt(i);
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof android.view.ViewGroup && findEdit((android.view.ViewGroup) v) != null) {
                return findEdit((android.view.ViewGroup) v);
            }
        }
        return null;
    }
}
