/*
 * Exercises embeds that raise events or draw charts, each in a fresh page from EmbedPages.open.
 * The page's start() script registers listeners and calls setParam. The test then advances the
 * main looper with idle, sends touches with drag or tap, and reads back the last string the script
 * passed to out(). Drawing is judged with EmbedPages.count, which sums how much a view paints in
 * one RGB colour, and the chart tests also read the chart's own data and highlight. No state is
 * shared between tests.
 */
package cn.valbetor.embed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

import cn.valbetor.view.CircularProgressDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Embeds that answer touches or time with events to the page, and the line charts. */
@RunWith(RobolectricTestRunner.class)
public class EmbedEventTest {

    @Test
    public void countdownCountsDownToZero() throws Exception {
        Activity a = EmbedPages.open("<embed classid=\"TECountdownEmbed\" id=\"cd\" style=\"width:100px;height:100px\"></embed>",
                "var seen = []; function start(){ var cd = document.getElementById('cd');"
                        + " cd.addEventListener('count', function(s){ seen.push(s); out(seen.join(',')); });"
                        + " cd.setParam('options', {duration:'3000', circleColor:'#ff0000'}); }");
        // 3600 ms of clock time covers the 3000 ms duration with room to spare, so the final tick
        // has fired; idle advances in 50 ms slices.
        EmbedPages.idle(a, 3600);
        String seen = EmbedPages.out(a);
        // The listener joins every count seen so far, so a 3000 ms run is expected to open with 2
        // then 1 and end on 0, e.g. "2,1,0"; the message shows the whole sequence on failure.
        assertTrue(seen, seen.startsWith("2,1") && seen.endsWith(",0"));
    }

    @Test
    public void gestureLockReportsTheDrawnCells() throws Exception {
        Activity a = EmbedPages.open("<embed classid=\"TEGestureLock\" id=\"gl\" style=\"width:300px;height:300px\"></embed>",
                "function start(){ document.getElementById('gl').addEventListener('touchesEnd', function(n, md5){ out(n + ':' + md5); }); }");
        View lock = EmbedPages.box(a, "gl");
        // 300x300 at density 1: cells 70 wide, 30 apart, 15 padding, so the top row is at y 50.
        EmbedPages.drag(a, lock, 50, 50, 250, 50, 20);
        // The expected hash of "012", the indices of the three top-row cells the drag crosses;
        // %032x keeps the leading zeros BigInteger would drop, and signum 1 keeps the value
        // non-negative.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("012".getBytes("UTF-8"))));
        assertEquals("3:" + md5, EmbedPages.out(a));
    }

    @Test
    public void gestureLockShowsTheValueOfItsMarkup() throws Exception {
        // The value param alone draws the pattern, with no touch; out('set') only shows start()
        // ran, so the page is loaded before drawing is measured.
        Activity a = EmbedPages.open("<embed classid=\"TEGestureLock\" id=\"gl\" style=\"width:300px;height:300px\"><param name=\"value\" value=\"012\"/></embed>",
                "function start(){ out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        assertTrue(EmbedPages.count(EmbedPages.box(a, "gl"), 0xFF6000) > 0); // the line colour joins the cells
    }

    @Test
    public void loadingViewsTakeTheirColours() throws Exception {
        // Three loading embeds configured three ways: l1 with defaults, l2 by a param in markup,
        // and l3 by setParam from script with four colours and a stroke width.
        Activity a = EmbedPages.open(
                "<embed classid=\"LoadingViewEmbed\" id=\"l1\" style=\"width:100px;height:100px\"></embed>"
                        + "<embed classid=\"LoadingViewEmbed2\" id=\"l2\" style=\"width:100px;height:100px\"><param name=\"color1\" value=\"#ff0000\"/></embed>"
                        + "<embed classid=\"LoadingViewEmbed3\" id=\"l3\" style=\"width:100px;height:100px\"></embed>",
                "function start(){ var l3 = document.getElementById('l3');"
                        + " l3.setParam('color0','#ff0000'); l3.setParam('color1','#00ff00'); l3.setParam('color2','#0000ff');"
                        + " l3.setParam('color3','#ffff00'); l3.setParam('strokeWidth','4'); out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        assertTrue(EmbedPages.child(EmbedPages.box(a, "l1"), android.widget.ImageView.class).getBackground() != null);
        TextView square = EmbedPages.child(EmbedPages.box(a, "l2"), TextView.class);
        // #ff0000 with full alpha equals Color.RED; the cast assumes the square's background is a
        // ColorDrawable.
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) square.getBackground()).getColor());
        ProgressBar spinner = EmbedPages.child(EmbedPages.box(a, "l3"), ProgressBar.class);
        assertTrue(spinner.getIndeterminateDrawable() instanceof CircularProgressDrawable);
        // 300 ms lets the spinner draw before its colours are counted; either of the first two set
        // colours is accepted.
        EmbedPages.idle(a, 300);
        assertTrue(EmbedPages.count(spinner, Color.RED) + EmbedPages.count(spinner, Color.GREEN) > 0);
    }

    @Test
    public void incomeChartTapSelectsABar() throws Exception {
        // Animation off makes the bars draw at once; both bar colours are red, so any drawn bar
        // counts, and the highlight colour is blue.
        Activity a = EmbedPages.open("<embed classid=\"TEIncomeChartEmbed\" id=\"ic\" style=\"width:300px;height:200px\"></embed>",
                "function start(){ var ic = document.getElementById('ic');"
                        + " ic.addEventListener('select', function(i, bar){ out(i + ':' + bar.time + ':' + bar.value); });"
                        + " ic.setParam('options', {animation:'false'});"
                        + " ic.setParam('data', {barColor:{barColor1:'#ff0000', barColor2:'#ff0000', barColorH:'#0000ff'},"
                        + " barData:[{time:'01', value:'10'},{time:'02', value:'40'},{time:'03', value:'20'}]}); }");
        View chart = EmbedPages.box(a, "ic");
        assertTrue(chart.getWidth() + "x" + chart.getHeight(), EmbedPages.count(chart, Color.RED) > 0);
        // With three bars across the width, 80% of the width at half the height lands on the third
        // bar, index 2, whose time is 03 and whose value 20 is reported as 20.00.
        EmbedPages.tap(a, chart, chart.getWidth() * 0.8f, chart.getHeight() / 2f);
        assertEquals("2:03:20.00", EmbedPages.out(a));
    }

    @Test
    public void lineChartsDrawTheirLinesAndMarkATappedPoint() throws Exception {
        // lc is fed by setParam from script; fl takes Animation and MarkTitle2 from markup and its
        // data from script.
        Activity a = EmbedPages.open(
                "<embed classid=\"TELineChartEmbed\" id=\"lc\" style=\"width:300px;height:200px\"></embed>"
                        + "<embed classid=\"TETheFiresLineChart\" id=\"fl\" style=\"width:300px;height:200px\">"
                        + "<param name=\"Animation\" value=\"0\"/><param name=\"MarkTitle2\" value=\"on \"/></embed>",
                "function start(){ var lc = document.getElementById('lc');"
                        + " lc.setParam('options', {animation:'false'});"
                        + " lc.setParam('data', [{lineName:'a', lineColor:'#ff0000', lineWidth:'3', data:[{xValue:'1', yValue:'10'},{xValue:'2', yValue:'30'},{xValue:'3', yValue:'20'}]}]);"
                        + " document.getElementById('fl').setParam('data', {isZeroStart:'true', markTitle:'value ',"
                        + " mainValue:[{key:'Mon', value:'5'},{key:'Tue', value:'9'},{key:'Wed', value:'7'}]}); out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        EmbedPages.idle(a, 500);
        // After 500 ms of drawing, the red series line of lc must appear.
        assertTrue(EmbedPages.count(EmbedPages.box(a, "lc"), Color.RED) > 0);
        LineChart chart = EmbedPages.child(EmbedPages.box(a, "fl"), LineChart.class);
        assertTrue(chart.getWidth() + "x" + chart.getHeight(), chart.getWidth() > 0);
        // One x value for each of the three mainValue keys.
        assertEquals(3, chart.getData().getXVals().size());
        // A tap near the right edge at half the height picks the last point, index 2.
        EmbedPages.tap(a, chart, chart.getWidth() - 11, chart.getHeight() / 2f);
        assertEquals(2, chart.getHighlight().getXIndex());
    }
}
