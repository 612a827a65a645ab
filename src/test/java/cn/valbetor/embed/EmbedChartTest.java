/*
 * Opens pages in Robolectric with EmbedPages.open, each page holding chart embeds and a script
 * whose start function sets their params and ends with out('set'). Each test first checks that
 * marker, so the whole script is known to have run. It then checks each chart's drawing through
 * EmbedPages.count for given colours, or through texts, which records every drawText call. Charts
 * that take time to draw are given time with EmbedPages.idle before counting.
 */
package cn.valbetor.embed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valbetor.tiny.tml.dom.impl.TmlDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chart embeds declared in a page and fed from its script draw their data. */
@RunWith(RobolectricTestRunner.class)
public class EmbedChartTest {

    /**
     * classid chooses the chart class, style carries its size and sometimes its colours, and
     * params are nested inside the element.
     */
    private static String embed(String id, String classid, String size, String params) {
        return "<embed classid=\"" + classid + "\" id=\"" + id + "\" style=\"" + size + "\">" + params + "</embed>";
    }

    private static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * Finds the embed's view by id and measures how much of the colour it draws.
     */
    private static float count(Activity a, String id, int color) {
        View v = EmbedPages.box(a, id);
        return EmbedPages.count(v, color);
    }

    @Test
    public void progressBarsFillTheirShare() throws Exception {
        // p1 takes its fill and background colours from the style attribute; p2 takes them from
        // its options.
        Activity a = EmbedPages.open(
                embed("p1", "TEProgressChart", "width:200px;height:20px;color:#ff0000;background-color:#0000ff", param("animation", "false"))
                        + embed("p2", "TEProgressChart2", "width:200px;height:60px", ""),
                "function start(){ document.getElementById('p1').setParam('data', {value:'40'});"
                        + " var p2 = document.getElementById('p2');"
                        + " p2.setParam('options', {animation:'false', showValue:'true', progressColor:'#00ff00', boxColor:'#ffff00', backgroundColor:'#ff00ff'});"
                        + " p2.setParam('data', {value:'75'}); out('set'); }");
        // out('set') is reached only if every earlier setParam in start ran without a script
        // error.
        assertEquals("set", EmbedPages.out(a));
        // The fill covers 40% of the bar drawn under it.
        float red = count(a, "p1", Color.RED), blue = count(a, "p1", Color.BLUE);
        // A tolerance of 0.02 accepts red-to-blue ratios from 0.38 to 0.42.
        assertTrue(red + " red / " + blue + " blue", blue > 0 && Math.abs(red / blue - 0.4f) < 0.02f);
        assertTrue(count(a, "p2", Color.GREEN) > 0);
    }

    @Test
    public void barChartsDrawEverySeries() throws Exception {
        // Both series have x and y values, one drawn red and one blue, so each chart must show
        // both colours.
        String series = "[{barColor:'#ff0000', barName:'a', data:[{title:'x', value:'30'},{title:'y', value:'60'}]},"
                + "{barColor:'#0000ff', barName:'b', data:[{title:'x', value:'50'},{title:'y', value:'20'}]}]";
        // b3 receives the same data twice, which tests that a repeated setParam is accepted. b5
        // takes a flat list with its own axis options.
        Activity a = EmbedPages.open(
                embed("b1", "TEBarChartEmbed", "width:300px;height:200px", param("animation", "false"))
                        + embed("b2", "TEBarChartEmbed2", "width:300px;height:200px", "")
                        + embed("b3", "TEPileBarChartEmbed", "width:300px;height:200px", "")
                        + embed("b4", "TECombinaChartEmbed", "width:300px;height:200px", "")
                        + embed("b5", "TERectangleChart", "width:300px;height:200px", ""),
                "function start(){ var s = " + series + ";"
                        + " document.getElementById('b1').setParam('data', s);"
                        + " document.getElementById('b2').setParam('options', {animation:'false'});"
                        + " document.getElementById('b2').setParam('data', s);"
                        + " var stack = {title:['x','y'], barData:[{color:'#ff0000', data:[30,60]},{color:'#0000ff', data:[50,20]}]};"
                        + " document.getElementById('b3').setParam('options', {animation:'false'});"
                        + " document.getElementById('b3').setParam('data', stack);"
                        + " document.getElementById('b3').setParam('data', stack);"
                        + " document.getElementById('b4').setParam('options', {animation:'false'});"
                        + " document.getElementById('b4').setParam('data', {title:['x','y'], barData:[{color:'#ff0000', front:'a', data:[30,60]},{color:'#0000ff', front:'b', data:[50,20]}]});"
                        + " document.getElementById('b5').setParam('options', {axisMax:'100', axisMin:'0', axisStep:'20', valueTextSize:'10', valueTextColor:'#000000', baseColor:'#cccccc', valueX:'X', valueY:'Y'});"
                        + " document.getElementById('b5').setParam('data', [{label:'x', color:'#ff0000', value:'30'},{label:'y', color:'#0000ff', value:'60'}]);"
                        + " out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        // Gives the page time before counting.
        EmbedPages.idle(a, 500);
        // b4 (TECombinaChartEmbed) takes its data too, but draws with Path.incReserve, which the
        // legacy graphics of the tests cannot run.
        for (String id : new String[]{"b1", "b2", "b3", "b5"}) {
            // Each checked chart must show some of both series colours.
            assertTrue(id + " red", count(a, id, Color.RED) > 0);
            assertTrue(id + " blue", count(a, id, Color.BLUE) > 0);
        }
    }

    @Test
    public void ringsPiesRadarAndDialDrawTheirValues() throws Exception {
        // Values 1 and 3 mean blue should cover three times the share of red.
        String pie = "[{color:'#ff0000', title:'a', value:'1'},{color:'#0000ff', title:'b', value:'3'}]";
        Activity a = EmbedPages.open(
                embed("c1", "TECircleChartEmbed", "width:200px;height:200px", param("animation", "false") + param("arcColor", "#ff0000"))
                        + embed("pie", "TEPieChartEmbed", "width:200px;height:200px", "")
                        + embed("pie2", "TEPieWithLabelChartEmbed", "width:300px;height:200px", "")
                        + embed("web", "TECobWebChartEmbed", "width:200px;height:200px", "")
                        + embed("dial", "TEDashboardEmbed", "width:200px;height:200px", ""),
                "function start(){ document.getElementById('c1').setParam('data', {minValue:'0', maxValue:'100', value:'25', text:'25%'});"
                        + " var p = document.getElementById('pie'); p.setParam('options', {animation:'false'});"
                        + " p.setParam('data', " + pie + "); p.setParam('data', " + pie + ");"
                        + " var p2 = document.getElementById('pie2'); p2.setParam('options', {animation:'false'});"
                        + " p2.setParam('data', {nameArray:['a','b'], valueArray:['1','3'], colorArray:['#ff0000','#0000ff']});"
                        + " document.getElementById('web').setParam('data', {count:'3', titles:['a','b','c'], value:[['50','60','70']],"
                        + " maxValue:'100', coveredcolor:['#ff0000'], iscovered:'true'});"
                        + " var d = document.getElementById('dial'); d.setParam('options', {animation:'false', valueTextColor:'#ff0000'});"
                        + " d.setParam('data', {value:40}); out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        EmbedPages.idle(a, 500);
        // The ring's arc spans a quarter turn for 25 of 0..100.
        assertEquals(90f, count(a, "c1", Color.RED), 1f);
        for (String id : new String[]{"pie", "pie2"}) {
            float red = count(a, id, Color.RED), blue = count(a, id, Color.BLUE);
            // Accepts a blue-to-red ratio within 0.1 of 3, i.e. 2.9 to 3.1.
            assertTrue(id + ": " + red + " red / " + blue + " blue", red > 0 && Math.abs(blue / red - 3) < 0.1f);
        }
        // Data given twice replaces the sectors: a quarter turn of red, not two.
        assertEquals(90f, count(a, "pie", Color.RED), 2f);
        // Web and dial only need to show red somewhere: the web through coveredcolor, the dial
        // through valueTextColor.
        assertTrue(count(a, "web", Color.RED) > 0);
        assertTrue(count(a, "dial", Color.RED) > 0);
    }

    /** The texts the view draws, each followed by |. */
    private static String texts(View v) {
        // Draws on a canvas over a 1×1 bitmap that records the text instead of painting it. Only
        // this drawText overload is captured; text drawn through other overloads does not appear.
        final StringBuilder texts = new StringBuilder();
        v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { texts.append(t).append('|'); }
        });
        return texts.toString();
    }

    @Test
    public void piesShowTheGivenValuesOnlyWhenAsked() throws Exception {
        // Left open at showValue, so each chart appends its own 'true' or 'false' and the closing
        // brace.
        String options = "{animation:'false', showCenter:'false', showTitle:'false', showPercent:'false', showValue:";
        Activity a = EmbedPages.open(
                embed("pie", "TEPieChartEmbed", "width:200px;height:200px", "")
                        + embed("pie2", "TEPieWithLabelChartEmbed", "width:300px;height:200px", ""),
                "function start(){ var p = document.getElementById('pie'), p2 = document.getElementById('pie2');"
                        + " p.setParam('options', " + options + "'true'});"
                        + " p.setParam('data', [{color:'#ff0000', title:'a', value:'1'},{color:'#0000ff', title:'b', value:'3'}]);"
                        + " p2.setParam('options', " + options + "'false'});"
                        + " p2.setParam('data', {nameArray:['a','b'], valueArray:['1','3'], colorArray:['#ff0000','#0000ff']}); out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        // With showValue on and centre, title and percent off, the pie draws exactly its two
        // values and nothing else; pie2, with everything off, draws no text.
        assertEquals("1|3|", texts(EmbedPages.box(a, "pie")));
        assertEquals("", texts(EmbedPages.box(a, "pie2")));
    }

    @Test
    public void cobwebUpdatesGiveTheirScriptHandlesBack() throws Exception {
        Activity a = EmbedPages.open(embed("web", "TECobWebChartEmbed", "width:200px;height:200px", ""),
                "function draw(){ document.getElementById('web').setParam('data', {value:[['50','60','70'],['10','20','30']],"
                        + " titles:['a','b','c'], coveredcolor:['#ff0000','#0000ff']}); }"
                        + " function start(){ draw(); out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        TmlDocument page = (TmlDocument) EmbedPages.box(a, "web").getElement().getOwnerDocument();
        // One draw is run before measuring, so references created on the first call are not
        // counted.
        page.getScriptExecutor().execute(null, "draw()");
        long handles = page.getV8().getObjectReferenceCount();
        page.getScriptExecutor().execute(null, "draw(); draw();");
        // Two further updates must leave the count unchanged, meaning each update releases the
        // script handles it creates.
        assertEquals(handles, page.getV8().getObjectReferenceCount());
    }

    @Test
    public void plainDataDrawsInsideTheChart() throws Exception {
        // p3, d2 and b6 get no options at all. p4 shows a fractional value. b7 stacks two series
        // in a single column.
        Activity a = EmbedPages.open(
                embed("p3", "TEProgressChart2", "width:200px;height:60px", "")
                        + embed("p4", "TEProgressChart2", "width:200px;height:60px", "")
                        + embed("d2", "TEDashboardEmbed", "width:200px;height:200px", "")
                        + embed("b6", "TEBarChartEmbed2", "width:300px;height:200px", "")
                        + embed("b7", "TEPileBarChartEmbed", "width:300px;height:200px", ""),
                "function start(){ document.getElementById('p3').setParam('data', {value:'40'});"
                        + " var p4 = document.getElementById('p4');"
                        + " p4.setParam('options', {animation:'false', showValue:'true', progressColor:'#00ff00'});"
                        + " p4.setParam('data', {value:'62.5'});"
                        + " document.getElementById('d2').setParam('data', {value:40});"
                        + " document.getElementById('b6').setParam('data', [{barColor:'#ff0000', data:[{title:'x', value:'100'},{title:'y', value:'110'}]}]);"
                        + " var b7 = document.getElementById('b7'); b7.setParam('options', {animation:'false'});"
                        + " b7.setParam('data', {title:['x'], barData:[{color:'#ff0000', data:[30]},{color:'#0000ff', data:[50]}]});"
                        + " out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        // Longer than the 500 used in the other tests; p3, d2 and b6 are never given
        // animation:'false'.
        EmbedPages.idle(a, 2500);
        // Without options the bar and the dial draw in their default colours.
        assertTrue(count(a, "p3", Color.parseColor("#43CD80")) > 0);
        assertTrue(count(a, "p4", Color.GREEN) > 0);
        assertTrue(count(a, "d2", Color.WHITE) > 0);
        // Bars stay within the chart: values 100 to 110 under an axis from 0, and a single
        // stacked column.
        View b6 = EmbedPages.box(a, "b6"), b7 = EmbedPages.box(a, "b7");
        float bars = count(a, "b6", Color.RED);
        // The red area must be above zero and below the view's width times its height.
        assertTrue(bars + " red", bars > 0 && bars < b6.getWidth() * b6.getHeight());
        float pile = count(a, "b7", Color.RED) + count(a, "b7", Color.BLUE);
        assertTrue(pile + " stacked", pile > 0 && pile < b7.getWidth() * b7.getHeight());
    }
}
