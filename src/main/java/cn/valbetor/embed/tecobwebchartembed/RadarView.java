/*
 * Draws a radar (spider-web) chart: concentric polygon rings, spokes from the center, a label at
 * the end of each spoke, and one polygon for each data series, with optional numeric labels.
 * onSizeChanged derives the center, radius and per-axis angle from the view size, the first
 * title's width and count. onDraw then paints rings, spokes, labels and series in that order, so
 * series sit on top of the grid. Axis i lies at angle*i, measured from straight down and turning
 * through the right side. Setters only store values or paint colors; none of them requests a
 * redraw.
 */
package cn.valbetor.embed.tecobwebchartembed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class RadarView extends View {
    //当前视图的中心点
    private int centerX;
    private int centerY;
    //圆半径
    private float radius;
    // 数据个数，表示边数
    private int count = 6;
    // 每个角的角度
    private float angle = (float) (Math.PI * 2 / count);
    //画笔
    private Paint mainPaint;// 雷达图画笔
    private Paint textPaint; // 文本画笔
    private Paint valuePaint; // 数据区
    /**
     * Hex color string for the numeric labels; the labels are drawn only when this is non-empty or
     * valueFont is positive.
     */
    private  String valueColor;
    private  Paint valueTxtPaint;
    private  float valueFont;

    // 标题
    private String[] titles = { "a", "b", "c", "d", "e", "f" };
    // 数值
    private double[][] data = { { 100, 50, 100, 50, 100, 50,100 }, { 50, 25, 50, 25, 50, 25 ,50} };
    // 最大数值
    private float maxValue = 100;
    /**
     * When true, each series polygon is also filled at half opacity after its outline is drawn.
     */
    private boolean iscovered;//是否覆盖
    /**
     * Color strings indexed by series; a missing or null entry keeps whatever color valuePaint
     * already has.
     */
    private ArrayList coveredcolor=new ArrayList();//覆盖区域颜色

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //初始化画笔
    private void init() {
        // Number of axes is the smaller of the first series' length and the title count, so each
        // drawn axis has both a value and a title.
        count = Math.min(data[0].length, titles.length);
        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        //设置颜色和透明度
        mainPaint.setColor(Color.GRAY);
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeWidth(2);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(Color.BLUE);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setStrokeWidth(3);

        textPaint = new Paint();
        textPaint.setTextSize(45);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(3);

    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float r;

        // Space for labels is reserved using the width of titles[0], or only its first line when
        // it contains a newline.
        float textsize=textPaint.measureText(titles[0]);
        if(titles[0].contains("\n"))
        {
            String[] s=titles[0].split("\\n");
            textsize=textPaint.measureText(s[0]);
        }
        // angle is recomputed here because count may have been changed through setCount after
        // construction.
        angle = (float) (Math.PI * 2 / count);
        // Integer half of the shorter side minus label width and a 40 px margin; e.g. 800x600 with
        // a 90 px title gives 300 - 90 - 40 = 170.
        r = Math.min(h, w)/2 - textsize -40 ;//减去文字宽度
        radius = r;
        centerX = w / 2;
        centerY = h / 2;
        postInvalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        drawPolygon(canvas);
        drawLines(canvas);
        drawText(canvas);
        drawRegion(canvas);
    }
    // 绘制多边形
    private void drawPolygon(Canvas canvas) {
        Path path = new Path();
        // count-1 evenly spaced rings, the outermost at radius; with count 6 and radius 170 the
        // rings are at 34, 68, 102, 136 and 170.
        float r = radius / (count - 1); // 对r边进行count等分
        for (int i = 1; i < count; i++) {
            float curR = r * i; // 当前半径
            path.reset();
            for (int j = 0; j < count; j++) {
                if (j == 0) {
                    // Axis 0 has sin 0 = 0 and cos 0 = 1, so it starts directly below the center.
                    path.moveTo(centerX, centerY + curR);
                    Log.e(j + "**"+centerY, "drawPolygon: "+centerX+"===="+(centerY-curR) );
                } else {
                    //三角函数
                    float x = (float) (centerX + curR*Math.sin(angle * j));
                    // Adding r*cos to y points the axis downward on screen; with 6 axes, axis 1 at
                    // 60 degrees lands at (cx + 0.866r, cy + 0.5r), below and to the right.
                    float y = (float) (centerY + curR*Math.cos(angle * j));
                    Log.e(j + "**"+centerY, "drawPolygon: "+x+"===="+y );

                    path.lineTo(x, y);
                }
            }
            path.close();
            canvas.drawPath(path, mainPaint);
            Log.e("TAG", "drawPolygon: ======================================");
        }
    }
    // 绘制直线
    private void drawLines(Canvas canvas) {
        Path path = new Path();
        // One straight spoke per axis from the center to the outer ring, using the same angle
        // formula as the rings.
        for (int i = 0; i < count; i++) {
            path.reset();
            path.moveTo(centerX, centerY);
            float x = (float) (centerX + radius*Math.sin(angle * i));
            float y = (float) (centerY + radius*Math.cos(angle * i));
            path.lineTo(x, y);
            canvas.drawPath(path, mainPaint);
        }
    }
    // 绘制文本
    private void drawText(Canvas canvas) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Labels are pushed half a font height beyond the outer ring so they do not overlap it.
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        for (int i = 0; i < count; i++) {
            float x = (float) (centerX + (radius + fontHeight / 2)*Math.sin(angle * i));
            float y = (float) (centerY + (radius + fontHeight / 2)*Math.cos(angle * i));
            // The branch is chosen by the axis angle, so the label's alignment follows which side
            // of the center it falls on; angle*i stays below 2*PI because i is less than count.
            if (angle * i >= 0 && angle * i <= Math.PI / 2) { // 第一象限
                if(titles[i].contains("\n"))
                {
                    String[] s=titles[i].split("\\n");
                    for(int j=0;j<s.length;j++) {
                        // Lower-right axes: each line is centered on the point and lines step 60
                        // px downward.
                        canvas.drawText(s[j], x - textPaint.measureText(s[j])/2, y + 10 + j*60, textPaint);
                    }
                }
                else {
                    canvas.drawText(titles[i], x - textPaint.measureText(titles[i])/2 , y + 10, textPaint);
                }
            } else if (angle * i >= Math.PI * 3 / 2 && angle * i <=Math.PI * 2) { // 第四象限
                if(titles[i].contains("\n"))
                {
                    String[] s=titles[i].split("\\n");
                    for(int j=0;j<s.length;j++) {
                        // Right-hand upper axes: text is right-aligned so it ends at the point and
                        // does not cross the chart.
                        canvas.drawText(s[j], x - textPaint.measureText(s[j]), y + 10 + j * 60, textPaint);
                    }
                }

                else {
                    float dis = textPaint.measureText(titles[i]);
                    canvas.drawText(titles[i], x - dis, y, textPaint);
                }
            } else if (angle * i > Math.PI / 2 && angle * i <= Math.PI) { // 第二象限
                if(titles[i].contains("\n"))
                {
                    String[] s=titles[i].split("\\n");
                    for(int j=0;j<s.length;j++) {
                        // Axes past PI/2 up to PI are left-aligned, starting at the point.
                        canvas.drawText(s[j], x , y + 10 + j * 60 , textPaint);
                    }
                }
                else {
                    textPaint.measureText(titles[i]);
                    canvas.drawText(titles[i], x , y, textPaint);
                }

            } else if (angle * i >= Math.PI && angle * i < Math.PI * 3 / 2) { // 第三象限
                if(titles[i].contains("\n"))
                {
                    String[] s=titles[i].split("\\n");
                    for(int j=0;j<s.length;j++) {
                        // Multi-line labels here stack upward, so the last line sits at y and
                        // earlier lines rise 60 px each.
                        canvas.drawText(s[j], x - textPaint.measureText(s[j])/2, y  - (s.length-1-j)*60  , textPaint);
                    }
                }
                else {
                    float dis = textPaint.measureText(titles[i]);
                    canvas.drawText(titles[i], x - dis/2, y, textPaint);
                }
            }
        }
    }
    // 绘制区域
    private void drawRegion(Canvas canvas) {
        // valueTxtPaint is built only when value labels are enabled; the same condition guards its
        // use inside the loop.
        if(valueColor!=null&&!valueColor.equals("")||valueFont>0)
        {
            valueTxtPaint=new Paint();
            if((valueColor!=null&&!valueColor.equals("")))
            {
                valueTxtPaint.setColor(Color.parseColor(valueColor));
            }
            if(valueFont>0)
            {
                valueTxtPaint.setTextSize(valueFont);
            }
            valueTxtPaint.setAntiAlias(true);
            valueTxtPaint.setStyle(Paint.Style.FILL);
            valueTxtPaint.setStrokeWidth(3);
        }
        float[] d=new float[2];
        for (int p = 0; p < data.length; p++) {
            Path path = new Path();
            // Without a color for series p, the series reuses the previous series' color, or blue
            // for the first.
            if(coveredcolor.size()>p&&coveredcolor.get(p)!=null) {
                valuePaint.setColor(Color.parseColor(coveredcolor.get(p).toString()));
            }
            // Restores full opacity, since the previous series left the paint at 127.
            valuePaint.setAlpha(255); // 透明度
            for (int i = 0; i < count; i++) {
                // Value as a fraction of maxValue scales the spoke; e.g. 50 with maxValue 100
                // places the vertex at half the radius.
                double percent = data[p][i] / maxValue;
                float x = (float) (centerX + radius * Math.sin(angle * i) * percent);
                float y = (float) (centerY + radius * Math.cos(angle * i) * percent);
                if (i == 0) {
                    // For i = 0 the x is always centerX, so this matches the computed vertex,
                    // which is saved to close the polygon.
                    path.moveTo(centerX, y);
                    d[0]=x;
                    d[1]=y;
                } else {
                    path.lineTo(x, y);
                }
                valuePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, 5, valuePaint);
                if(valueColor!=null&&!valueColor.equals("")||valueFont>0)
                {
                    String text=String.valueOf((int)data[p][i]);
                    Rect bounds = new Rect();
                    valueTxtPaint.getTextBounds(text, 0, text.length(), bounds);
                    // Text is offset by half its bounds so it is roughly centered on the vertex
                    // dot.
                    canvas.drawText(String.valueOf((int)data[p][i]), x-bounds.width()/2, y-bounds.height()/2, valueTxtPaint);
                }
            }
            //首尾相连
            path.lineTo(d[0],d[1]);
            // Outline is stroked at full opacity before alpha drops for the optional fill.
            valuePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, valuePaint);
            valuePaint.setAlpha(127);
            if(iscovered)
            {
                valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(path, valuePaint);
            }

        }
    }
    //Set方法
    public void setTitles(String[] titles) {
        this.titles = titles;
    }
    public void setData(double[][] data) {
        this.data = data;
    }
    public float getMaxValue() {
        return maxValue;
    }
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }
    public void setMainPaintColor(int color) {
        mainPaint.setColor(color);
    }
    /**
     * Only stores the value; the ring and spoke angle follows it once onSizeChanged runs again.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setTextPaintColor(int color) {
        textPaint.setColor(color);
    }
    public void setValueFont(float fontSize) {
        this.valueFont = fontSize;
    }
    public void setValueColor(String color) {
        this.valueColor = color;
    }
    /**
     * Copies the given colors into the view's own list; null leaves the list empty.
     */
    public void setValuePaintColor(ArrayList color) {
        this.coveredcolor.clear();
        if (color != null) {
            this.coveredcolor.addAll(color);
        }
    }
    public void setiscovered(boolean iscovered) {
        this.iscovered = iscovered;
    }
   public void setmaxValue(float maxValue) {
        this.maxValue = maxValue;
    }


}
