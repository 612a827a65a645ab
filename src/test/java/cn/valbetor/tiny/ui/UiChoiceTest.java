/*
 * Exercises checkbox and select boxes end to end under Robolectric: UiPages builds a page from
 * markup, a style sheet and an optional script, the test acts on the native view as a user would,
 * and then it checks both the element's attribute and the last text the script passed to out().
 * Each test keeps its page in the field so the @After hook can close it.
 */
package cn.valbetor.tiny.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.valbetor.tiny.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
public class UiChoiceTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        // The null check covers a test that failed inside UiPages.open before page was assigned.
        if (page != null) page.close();
    }

    @Test
    public void checkboxTapTogglesItsValueAndReachesTheScript() throws Exception {
        page = UiPages.open("<checkbox id=\"cb\" value=\"0\"></checkbox>", "#cb { width: 40; height: 40; }",
                "document.getElementById('cb').addEventListener('change', function(i){ out('changed ' + i); });");
        // The first tap flips value "0" to "1" and the change listener receives the new value, so
        // out() reads "changed 1"; the second tap brings both back to "0".
        UiPages.tap(page.box("cb"));
        assertEquals("1", page.el("cb").getAttribute("value"));
        assertEquals("changed 1", page.out());
        UiPages.tap(page.box("cb"));
        assertEquals("0", page.el("cb").getAttribute("value"));
        assertEquals("changed 0", page.out());
    }

    @Test
    public void selectShowsItsOptionsAndThePickedOneReachesTheScript() throws Exception {
        page = UiPages.open("<select id=\"s\" tip=\"Pick\">"
                        + "<option caption=\"Apple\" value=\"a\" onclick=\"out('apple')\"></option>"
                        + "<option caption=\"Pear\" value=\"p\" onclick=\"out('pear')\"></option></select>",
                "#s { width: 300; height: 40; color: #000000; }", null);
        UiPages.tap(page.box("s"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Position 1 is the second option, so the row the dialog's adapter builds must show the
        // caption Pear, not the value p.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Pear", ((TextView) row.findViewById(R.id.itemText)).getText().toString());
        shadowOf(dialog).clickOnItem(1);
        // The pick reaches the element and the option's onclick script through the main looper, so
        // the test idles before checking that value took the option's value "p".
        TestWaits.idle(700);
        assertEquals("p", page.el("s").getAttribute("value"));
        assertEquals("pear", page.out());
    }
}
