/*
 * Draws a grouped bar chart inside an Embed view from script-supplied options and data. setParam
 * fills barList and the category titles, onLayout turns the data into a rounded Y scale and pixel
 * geometry, and dispatchDraw paints the unit, axes, bars and labels from those shared fields. The
 * scale comes from standard(), which rounds the data range to a step of 1, 2, 2.5 or 5 times a
 * power of ten with at least scaleNum labels. A negative minimum lifts the zero line above the
 * bottom axis. Bar heights are multiplied by currentXY, which animation() sweeps from 0 to 1, so a
 * new data set grows out of the zero line.
 */
package cn.valbetor.embed.tebarchartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TEBarChartEmbed2 extends Embed {

    /*
     * 控件参数
     */
    public boolean animation = false; // 是否动画
    /**
     * Milliseconds handed to ValueAnimator.setDuration in animation().
     */
    public long duration = 2000; // 动画执行时间
    String direction = "x"; // 柱形图方向
    /**
     * Gap at the start of each category slot; drawBars shares only the rest of the slot among the
     * series.
     */
    float spacing = tool.getNativeSize(10); // 每个类别的间隔
    boolean showUnit = true; // 是否显示最小单位
    String unit = "万元";	// 最小单位
    boolean showValue = false; // 是否显示数值
    String valueTextColor = "#000000"; // 数值及单位的字体颜色 (最小单位值的字体颜色)
    float valueTextSize = tool.getNativeSize(13); // 数值及单位的字体大小(最小单位值的字体大小)
    /**
     * Maximum fraction digits for both the Y labels and the bar value labels.
     */
    int yDecimalPlaces = 2;	// 纵坐标小数点位数,默认为2位小数
    boolean showTausendstel = false;	// 纵坐标是否使用千分位分隔

    /*
     * 单个柱形相关参数
     */
    List<Bar> barList = new ArrayList<>();
    /**
     * Each bar that has data overwrites this, so the last such bar sets the category titles, their
     * count and eachXWidth.
     */
    String[] coordinateX = new String[0]; // 类别标题的数组
    /**
     * Formatted Y labels from bottom to top; drawBars parses the first two back into numbers to
     * get the value per gap.
     */
    String[] coordinateY = new String[0]; // y轴的数据

    private float axisWidth = tool.getNativeSize(2); // 轴线的宽度
    private String axisColor = "#b6b2b2"; // 轴线的颜色
    private float axisTestSize = tool.getNativeSize(12);
    private String axisTestColor = "#b6b2b2"; // 左下 x/y轴文字及 底文字颜色

    private float width, height;
    /**
     * Pixel gap between adjacent Y labels: the usable height split into (label count − 1) parts.
     */
    private float eachYWidth; // y轴每个纵坐标的距离
    private float eachXWidth; // X轴每个横坐标的距离
    private float yAxisBottom, yAxisTop;
    private float xAxisLeft, xAxisRight;
    private float xOrigin; // 原点的x坐标
    /**
     * Pixel y of the value 0. It equals yAxisBottom unless the scale minimum is negative.
     */
    private float yOrigin; // 原点的y坐标

    /**
     * Animation factor from 0 to 1, multiplied into every bar height and value-label position; it
     * is set to 1 when there is no animation.
     */
    float currentXY = 1;

    float max;
    float min;
    /**
     * Result of standard(): {rounded max, rounded min, label count, step}. It stays null until
     * initCoordinateY has run with data.
     */
    private float[] standard;
    /**
     * Fewest Y labels standard() returns; a smaller count is padded up to this.
     */
    float scaleNum = 5;   //计算尺度

    private float padding = tool.getNativeSize(5);
    private Paint axisPaint = new Paint();
    private Paint barPaint = new Paint();
    private TextPaint textPaint;

    public TEBarChartEmbed2(Context context, TmlElement element) {
        super(context, element);
        barPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
    }

    /**
     * 属性
     */
    @Override
    public void setParam(String name, Object value) {
        // Reads all chart options from one script object. Each key goes through
        // tool.isParamInvaild with the current field value as the default argument, and booleans
        // and numbers are parsed back from the returned string.
        super.setParam(name, value);
        if (name.equals("options")) {
            V8Object obj = (V8Object) value;
            unit = tool.isParamInvaild("unit", obj, unit);
            spacing = tool.getNativeSizeParam("spacing", obj, spacing);
            showUnit = Boolean.parseBoolean(tool.isParamInvaild("showUnit", obj, String.valueOf(showUnit)));
            animation = Boolean.parseBoolean(tool.isParamInvaild("animation", obj, String.valueOf(animation)));
            duration = Long.parseLong(tool.isParamInvaild("duration", obj, String.valueOf(duration)));
            showValue = Boolean.parseBoolean(tool.isParamInvaild("showValue", obj, String.valueOf(showValue)));
            direction = tool.isParamInvaild("direction", obj, direction);
            valueTextColor = tool.isParamInvaild("valueTextColor", obj, valueTextColor);
            valueTextSize = tool.getNativeSizeParam("valueTextSize", obj, valueTextSize);
            axisTestColor = tool.isParamInvaild("axisTestColor", obj, axisTestColor);
            yDecimalPlaces = Integer.parseInt(tool.isParamInvaild("yDecimalPlaces", obj, String.valueOf(yDecimalPlaces)));
            showTausendstel = Boolean.parseBoolean(tool.isParamInvaild("showTausendstel", obj, String.valueOf(showTausendstel)));
        } else if (name.equals("data")) {
            // Replaces the whole series list. The scale and geometry are rebuilt in onLayout,
            // which the requestLayout below schedules.
            barList = new ArrayList<>();
            V8Array array = (V8Array) value;
            for (int i = 0; i < array.length(); i++) {
                V8Object obj = array.getObject(i);
                Bar bar = new Bar();
                bar.barColor = tool.isParamInvaild("barColor", obj, bar.barColor);
                bar.barName = tool.isParamInvaild("barName", obj, bar.barName);
                // An entry without "data" keeps Bar's built-in sample values and leaves
                // coordinateX as an earlier bar set it.
                if (obj.contains("data")) {
                    V8Array arrayData = obj.getArray("data");
                    coordinateX = new String[arrayData.length()];
                    bar.data = new float[arrayData.length()];
                    for (int j = 0; j < arrayData.length(); j++) {
                        V8Object mV8Object = (V8Object) arrayData.get(j);
                        // A missing title becomes the literal "title" and a missing value becomes
                        // 0, so each category keeps its slot.
                        coordinateX[j] = mV8Object.contains("title") ? mV8Object.getString("title") : "title";
                        bar.data[j] = mV8Object.contains("value") ? Float.parseFloat(mV8Object.getString("value")) : 0f;
                    }
                }

                barList.add(bar);
            }
            requestLayout();
            // The animation flag is read here, so an "options" call must come before "data" for
            // the flag to apply to this data set.
            if (animation) {
                animation();
            } else {
                currentXY = 1;
            }
        }
    }

    /**
     * 属性
     */
    @Override
    public void setParam(String name, String value) {
        // Single-attribute counterpart of "options"; names not matched here reach only the
        // superclass. No layout is requested, so geometry built in onLayout stays as it is until
        // the next layout pass.
        super.setParam(name, value);
        if (name.equals("direction")) { // 柱形图方向
            direction = value;
        } else if (name.equals("animation")) { // 是否动画
            animation = Boolean.parseBoolean(value);
        } else if (name.equals("duration")) { // 动画执行时间
            duration = Long.parseLong(value);
        } else if (name.equals("unit")) { //最小单位
            unit = value;
        } else if (name.equals("showUnit")) { // 是否显示最小单位
            showUnit = Boolean.parseBoolean(value);
        } else if (name.equals("showValue")) { // 是否显示数值
            showValue = Boolean.parseBoolean(value);
        } else if (name.equals("valueTextColor")) { // 数值及单位的字体颜色
            valueTextColor = value;
        } else if (name.equals("valueTextSize")) { // 数值及单位的字体大小
            // Sizes go through tool.getNativeSize, as the field defaults do.
            valueTextSize = tool.getNativeSize(Float.parseFloat(value));
        } else if (name.equals("spacing")) { // 每个类别的间隔
            spacing = tool.getNativeSize(Float.parseFloat(value));
        } else if (name.equals("axisTestColor")) { // 左下 x/y轴文字及 底文字颜色
            axisTestColor = value;
        } else if (name.equals("yDecimalPlaces")){
            yDecimalPlaces = Integer.parseInt(value);
        } else if (name.equals("showTausendstel")){
            showTausendstel = Boolean.parseBoolean(value);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry depends on the measured size, so it is rebuilt on every layout pass.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        initMeasure();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each later call paints over the earlier ones. Bars cover the axis lines, and the Y ticks
        // and labels, drawn last, lie on top of the bars.
        super.dispatchDraw(canvas);
        drawUnit(canvas); // 最小单位
        drawScale(canvas);
        drawBottomAxis(canvas);
        drawBars(canvas);
        drawLeftYAxis(canvas);
    }

    /**
     * X,Y轴的最小单位
     * @param canvas
     */
    private void drawUnit(Canvas canvas) {
        if (showUnit) {
            textPaint.setColor(Color.parseColor(valueTextColor));
            textPaint.setTextSize(valueTextSize);
            Rect mRect = getTextRect(unit, textPaint);
            // Centres the unit text on the Y axis, with its baseline one padding above yAxisTop.
            canvas.drawText(unit, xAxisLeft - mRect.width()/2, yAxisTop - padding, textPaint);
        }
    }

    /**
     * 画柱状图
     * @param canvas
     */
    private void drawBars(Canvas canvas) {
        // Nothing is drawn until initCoordinateY has produced labels from data.
        if (coordinateY == null || coordinateY.length == 0) {
            return;
        }

        float yDivisor;

        textPaint.setTextSize(valueTextSize);
        textPaint.setColor(Color.parseColor(valueTextColor));

        //求商值
        DecimalFormat df = new DecimalFormat();
        float maxY;
        float minY;
        try {
            // Labels may contain grouping separators, so DecimalFormat parses them, with
            // Float.parseFloat tried if that fails. yDivisor is pixels per data unit: labels "0"
            // and "10" with eachYWidth 40 give 4 px per unit.
            maxY = df.parse(coordinateY[1]).floatValue();
            minY = df.parse(coordinateY[0]).floatValue();
            yDivisor = eachYWidth / (maxY - minY);
        } catch (ParseException e) {
            maxY = Float.parseFloat(coordinateY[1]);
            minY = Float.parseFloat(coordinateY[0]);
            yDivisor = eachYWidth / (maxY - minY);
        }

        int barSize = barList.size();
        // Series share a slot evenly after its leading spacing. For example, a 100 px slot with 10
        // spacing and 3 series gives 30 px bars, and series 1 in category 2 spans
        // xAxisLeft+10+200+30 to +60.
        float barWidth = (eachXWidth-spacing) / barSize;

        for (int i = 0; i < barSize; i++) {
            Bar bar = barList.get(i);
            barPaint.setColor(Color.parseColor(bar.barColor));

            for (int j = 0; j < bar.data.length; j++) {
                float barNameLeft = xAxisLeft + spacing + eachXWidth * j + i * (barWidth) ;
                float barNameRight = xAxisLeft + spacing + eachXWidth * j + (i + 1) * (barWidth) ;

                // A positive value puts the top above yOrigin, and a negative one puts it below.
                // In that case the edges are swapped so drawRect gets top above bottom.
                float barTop = yOrigin - bar.data[j] * yDivisor * currentXY;
                float barBottom;
                if (barTop > yOrigin) {
                    barBottom = barTop;
                    barTop = yOrigin;
                } else {
                    barBottom = yOrigin;
                }
                canvas.drawRect(barNameLeft, barTop, barNameRight, barBottom, barPaint);
            }
        }

        // 数值
        if (showValue) {
            // Rebuilds the same rectangles in a second pass, so the value labels are drawn after
            // all bars and no later bar covers them.
            for (int i = 0; i < barSize; i++) {
                Bar bar = barList.get(i);
                for (int j = 0; j < bar.data.length; j++) {
                    float barNameLeft = xAxisLeft + spacing + eachXWidth * j + i * (barWidth) ;
                    float barNameRight = xAxisLeft + spacing + eachXWidth * j + (i + 1) * (barWidth);
                    float barTop = yOrigin - bar.data[j] * yDivisor * currentXY;

                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setGroupingUsed(showTausendstel);
                    nf.setMaximumFractionDigits(yDecimalPlaces);
                    String oneData = nf.format(bar.data[j]);
                    Rect rect = getTextRect(oneData, textPaint);
                    float barDrawTextX = (barNameLeft + barNameRight) / 2f - rect.width() / 2;
                    // Positive values are labelled above the bar's end. Zero and negative values
                    // are labelled below it, shifted by the text height because drawText places
                    // text by its baseline.
                    float barDrawTextY = bar.data[j] > 0 ? (barTop - padding) : (rect.height() + barTop + padding);
                    canvas.drawText(oneData, barDrawTextX, barDrawTextY, textPaint);
                }
            }
        }
    }

    /**
     * Y轴
     * @param canvas
     */
    private void drawLeftYAxis(Canvas canvas) {
        axisPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        textPaint.setColor(Color.parseColor(axisTestColor));
        float startY = yAxisBottom;


        // With a negative scale minimum, the lowest label is raised by the unit's text height at
        // axis text size plus two paddings. initMeasure reserves a band like this when it computes
        // eachYWidth and yOrigin.
        if(standard!=null&&standard[1]<0){
            Rect rectH = getTextRect(unit,textPaint);
            startY= yAxisBottom-rectH.height()-padding*2;
        }


        for (int i = 0; i < coordinateY.length; i++) {
            // Each label gets a 10-pixel tick right of the axis and text right-aligned one padding
            // to its left, then moves up by eachYWidth.
            canvas.drawLine(xAxisLeft, startY, xAxisLeft+10, startY, axisPaint);
            Rect mRect = getTextRect(coordinateY[i], textPaint);
            canvas.drawText(coordinateY[i], xAxisLeft - mRect.width() - padding, startY, textPaint);
            startY -= eachYWidth;

        }
    }

    /**
     * X轴
     * @param canvas
     */
    private void drawBottomAxis(Canvas canvas) {
        axisPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        textPaint.setColor(Color.parseColor(axisTestColor));
        float startX = xAxisLeft;
        for (int i = 0; i < coordinateX.length; i++) {
            // Ticks mark the left edge of each category slot. The title is centred over the part
            // of the slot after spacing, where the bars stand, with its baseline one text height
            // plus padding below the axis.
            canvas.drawLine(startX, yAxisBottom, startX, yAxisBottom - 10, axisPaint);
            Rect mRect = getTextRect(coordinateX[i], textPaint);
            canvas.drawText(coordinateX[i], spacing + startX + (eachXWidth - spacing) / 2 - mRect.width() / 2, yAxisBottom + mRect.height() + padding, textPaint);
            startX += eachXWidth;
        }
    }

    /**
     * xy轴的线
     * @param canvas
     */
    private void drawScale(Canvas canvas) {
        axisPaint.setStrokeWidth(axisWidth);
        axisPaint.setColor(Color.parseColor(axisColor));
        // y轴
        canvas.drawLine(xAxisLeft, yAxisBottom, xAxisLeft, yAxisTop, axisPaint);
        // x轴
        canvas.drawLine(xAxisLeft, yAxisBottom, xAxisRight, yAxisBottom, axisPaint);

        // y=0
        axisPaint.setStrokeWidth(1);
        // Thin zero line at yOrigin; with no negative values it lies on the X axis.
        canvas.drawLine(xAxisLeft, yOrigin, xAxisRight, yOrigin, axisPaint);
    }

    /**
     * 数据处理并重新给控件测量大小
     */
    private void initMeasure() {
        // Labels are needed first, because xAxisLeft depends on their widest text and eachYWidth
        // on their count.
        initCoordinateY();

        textPaint.setTextSize(axisTestSize);
        // Reserves room under the axis for one line of X titles, using the height of a sample
        // string at axis text size.
        yAxisBottom = height - getTextRect("time", textPaint).height() - padding * 2;

        textPaint.setTextSize(valueTextSize);
        // Reserves room above the plot for the unit text at value text size.
        yAxisTop = getTextRect(unit, textPaint).height() + padding * 2;
        if (coordinateY != null && coordinateY.length > 0) {
            if(standard!=null&&standard[1]<0){
                // The labels share the height left after the reserved bands, in (count − 1) gaps.
                // A negative minimum takes off (unit height + padding) twice instead of the unit
                // height once.
                eachYWidth = (yAxisBottom - yAxisTop - (getTextRect(unit, textPaint).height()+padding)*2) / (coordinateY.length - 1);
            }else{
                eachYWidth = (yAxisBottom - yAxisTop - getTextRect(unit, textPaint).height()) / (coordinateY.length - 1);
            }
        } else {
            eachYWidth = 0;
        }

        // The plot starts after the widest Y label plus two paddings; with no labels, a fixed 20
        // native units is used.
        xAxisLeft = coordinateY.length > 0 ? computeLongestRect(coordinateY).width() + padding * 2 : tool.getNativeSize(20);
        xAxisRight = width - tool.getNativeSize(20);

        eachXWidth = (xAxisRight - xAxisLeft) / coordinateX.length;

        xOrigin = xAxisLeft;
        if(standard!=null&&standard[1]<0){
            // With a negative minimum, the lowest label sits on the raised base and zero lies
            // -min/step gaps above it. For example, min -20 with step 10 puts yOrigin two gaps up.
            yOrigin = yAxisBottom-getTextRect(unit,textPaint).height()-padding*2-eachYWidth*(-standard[1]/standard[3]);
        }else{
            yOrigin = yAxisBottom;
        }
    }

    /**
     * Needs at least one entry, and leaves textPaint set to the axis text size.
     */
    private Rect computeLongestRect(String[] coordinate) {
        textPaint.setTextSize(axisTestSize);
        Rect longest = getTextRect(coordinate[0], textPaint);
        for (int i = 0; i < coordinate.length; i++) {
            Rect mRect = getTextRect(coordinate[i], textPaint);
            if (longest.width() < mRect.width()) {
                longest = mRect;
            }
        }
        return longest;
    }

    // 得到Y坐标的值
    private void initCoordinateY() {
        // With no bars, max, min, standard and coordinateY keep their earlier values. Reading
        // data[0] requires the first bar to have at least one value.
        if(barList.size() != 0){
            max = barList.get(0).data[0];
            min = barList.get(0).data[0];
            for (int i = 0; i < barList.size(); i++) {
                Bar bar = barList.get(i);
                for (int j = 0; j < bar.data.length; j++) {
                    if (max<barList.get(i).data[j]) {
                        max = barList.get(i).data[j];
                    }
                    if (min>barList.get(i).data[j]) {
                        min = barList.get(i).data[j];
                    }
                }
            }


            // Bars grow from zero, so with no negative value the scale spans 0 to max.
            standard = standard(max, min < 0 ? min : 0, scaleNum);
            // The default sample data {14, 22, 46, 31, 11, 5, 28} gives standard {50, 0, 6, 10},
            // which is six labels from "0" to "50".
            coordinateY = new String[(int)standard[2]];
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setGroupingUsed(showTausendstel);
            nf.setMaximumFractionDigits(yDecimalPlaces);
            // standard[1] can only be 0 or negative here, because the min passed in is at most 0
            // and standard() only lowers it. When it is 0, both loops give the same labels.
            if(standard[1]<0){
                for (int i = 0; i < coordinateY.length; i++) {
                    coordinateY[i] = nf.format(standard[1] + standard[3] * i);
                }
            }else{
                for (int i = 0; i < coordinateY.length; i++) {
                    coordinateY[i] = nf.format(standard[3] * i);
                }
            }
        }
    }

    /**
     * Each call starts a new animator. Every frame stores the animated fraction in currentXY and
     * invalidates, so dispatchDraw repaints with scaled bars.
     */
    public void animation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentXY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(duration).start();
    }

    /**
     * @param cormax    最大值
     * @param cormin    最小值
     * @param cornumber 计算尺度
     * @return {最大值, 最小值, 刻度数, 步长}
     */
    public float[] standard(double cormax,double cormin,double cornumber){
        // An empty or inverted range is widened to one unit so the step stays positive; all-zero
        // data gives max 1.
        if(cormax<=cormin){
            cormax = cormin+1;
        }

        //差/尺度
        double cormin_work=(cormax-cormin)/cornumber;

        double tmp1_cormin_work,temp;
        // 10的几次方等于尺度
        //log(x)求x的自然对数
        // int取整加1
        if (Math.pow(10,(int)(Math.log(cormin_work)/Math.log(10)))==cormin_work){
            temp=Math.pow(10,(int)(Math.log(cormin_work)/Math.log(10)));
        }else{
            temp=Math.pow(10,(int)(Math.log(cormin_work)/Math.log(10))+1);
        }

        //差/尺度的值
        tmp1_cormin_work=cormin_work/temp;
        // The ratio to temp is rounded up to 0.1, 0.2, 0.25, 0.5 or 1, making the step that
        // multiple of temp. Here 9.2/10 = 0.92 becomes 1, so the step is 10.
        if(tmp1_cormin_work>=0&&tmp1_cormin_work<=0.1){
            tmp1_cormin_work = 0.1;
        }else if(tmp1_cormin_work>=0.100001&&tmp1_cormin_work<=0.2){
            tmp1_cormin_work = 0.2;
        }else if(tmp1_cormin_work>=0.200001&&tmp1_cormin_work<=0.25){
            tmp1_cormin_work = 0.25;
        }else if(tmp1_cormin_work>=0.250001&&tmp1_cormin_work<=0.5){
            tmp1_cormin_work = 0.5;
        }else{
            tmp1_cormin_work = 1;
        }
        cormin_work=tmp1_cormin_work*temp;
        // Bounds that are not on a step multiple move outward to the next one: a max of 46 becomes
        // 50 and a min of -12 becomes -20.
        if ((int)(cormin/cormin_work)!=cormin/cormin_work){
            if (cormin<0) cormin=-1*Math.ceil(Math.abs(cormin/cormin_work))*cormin_work;
            else cormin=(int)Math.abs(cormin/cormin_work)*cormin_work;
        }
        if ((int)(cormax/cormin_work)!=cormax/cormin_work) cormax=(int)(cormax/cormin_work+1)*cormin_work;
        // The label count includes both ends: (50 − 0)/10 + 1 = 6.
        tmp1_cormin_work=((cormax-cormin)/cormin_work)+1;
        // A short count is padded to cornumber. Half of the missing gaps, rounded down, go below
        // and the rest above. For example, 0 to 3 with step 1 gives 4 labels, so max becomes 4 and
        // the count becomes 5.
        if(tmp1_cormin_work<cornumber){
            double qq=cornumber-tmp1_cormin_work;
            tmp1_cormin_work=cornumber;
            if((qq%2)==0){
                cormax+=(int)(qq/2)*cormin_work;
            }else{
                cormax+=(int)(qq/2+1)*cormin_work;
            }
            cormin-=(int)(qq/2)*cormin_work;
        }
        float[] standard = {(float) cormax,(float)cormin,(float)tmp1_cormin_work,(float)cormin_work};

        return standard;
    }


    /**
     * Pixel bounds of the text at the paint's current size. Their width and height drive label
     * centring and the reserved margins.
     */
    public Rect getTextRect(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * One series: a fill colour, a name, and one value per category.
     */
    class Bar {
        String barColor = "#ff0000"; // 背景颜色
        String barName = "bar"; // 名字
        /**
         * Sample values kept when a script entry has no "data".
         */
        float[] data = {14f, 22f, 46f, 31f, 11f, 5f, 28f};
    }
}
