/*
 * Hosts a RadarView inside an embed element and configures it from a script object passed under
 * the "data" parameter. The constructor inflates the chart layout and keeps the RadarView it
 * contains. Each "data" call reads only the keys that are present, so values from earlier calls or
 * the field defaults persist for absent keys. Whatever was parsed is then pushed into the
 * RadarView in a finally block, even if parsing stopped partway.
 */
package cn.valbetor.embed.tecobwebchartembed;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import cn.valbetor.embed.tepiechartembed.R;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;

public class TECobWebChartEmbed extends Embed {

    private static final String TAG = TECobWebChartEmbed.class.getSimpleName();
    private RadarView radarView;
    int count=6;
    ArrayList coveredcolor=null;
    String textcolor="#000000";
    String cobwebcolor="#888888";
    String iscovered="false";
    private String valueColor;

    private float valueFont;
    double[][] dataValues = null;
    String[] strings = null;
    float maxValue=100;
    public TECobWebChartEmbed(Context context, TmlElement e) {
        super(context, e);
        //加载layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.cobweb_chart, null);
        radarView = (RadarView) view.findViewById(R.id.myView);
        this.addView(view);
    }

    @Override
    public void setParam(String name, Object value) {
        super.setParam(name, value);
        // Logs the device model, SDK and release on every parameter call, not just for "data".
        Log.e(TAG, "setParam:"+"手机型号："+ Build.MODEL +"，SDK版本："
                + android.os.Build.VERSION.SDK
                +"，系统版本："
                + android.os.Build.VERSION.RELEASE);
        if ("data".equals(name)) {
            try {
                V8Object v8Object = (V8Object) value;
                if (v8Object.contains("count")) {
                    // Numbers arrive as strings and are parsed; a non-numeric value throws and
                    // skips the remaining keys.
                    count = Integer.parseInt(v8Object.getString("count"));
                }
                if(v8Object.contains("coveredcolor"))
                {
                    V8Array v8Array= v8Object.getArray("coveredcolor");
                    coveredcolor=new ArrayList();
                    for(int j = 0; j < v8Array.length(); j++)
                    {
                        // Each entry is stored via toString, and RadarView later parses it with
                        // Color.parseColor.
                        coveredcolor.add(v8Array.get(j).toString());
                    }
                    // Native V8 handles are released once their contents are copied into Java
                    // objects.
                    v8Array.release();
                }
                if(v8Object.contains("textcolor"))
                {
                    textcolor=v8Object.getString("textcolor");
                }
                if(v8Object.contains("maxValue"))
                {
                    maxValue=Float.parseFloat(v8Object.getString("maxValue"));
                }
                if(v8Object.contains("cobwebcolor"))
                {
                    cobwebcolor=v8Object.getString("cobwebcolor");
                }
                if(v8Object.contains("iscovered"))
                {
                    iscovered=v8Object.getString("iscovered");
                }
                if(v8Object.contains("value"))
                {
                    V8Array v8Array= v8Object.getArray("value");
                    // Builds a jagged array, one row per series; rows may differ in length.
                    dataValues=new double[v8Array.length()][];
                    for(int j = 0; j < v8Array.length(); j++)
                    {
                         V8Array v8Array1=v8Array.getArray(j);
                        double[] intarr = new double[v8Array1.length()];
                        for(int k=0;k<v8Array1.length();k++)
                        {
                            double s=Double.parseDouble(v8Array1.get(k).toString());
                            intarr[k]=s;
                        }
                        dataValues[j]=intarr;
                        v8Array1.release();
                    }
                    v8Array.release();
                }
                if(v8Object.contains("titles"))
                {
                    V8Array v8Array= v8Object.getArray("titles");
                    strings=new String[v8Array.length()];
                    // A titles array overrides any explicit count, so the axis count matches the
                    // title count.
                    count=strings.length;
                    for(int j = 0; j < v8Array.length(); j++)
                    {
                        strings[j]= v8Array.get(j).toString();
                    }
                    v8Array.release();
                }
                if(v8Object.contains("valueColor"))
                {
                    valueColor=v8Object.getString("valueColor");
                }
                if(v8Object.contains("valueFont"))
                {
                    // Font size is converted through tool.getNativeSize before it is stored.
                    valueFont=tool.getNativeSize(Integer.parseInt(v8Object.getString("valueFont")));
                }

            } catch (Exception e) {
                // On failure, keys read before the error keep their new values and later keys keep
                // their previous ones.
                e.printStackTrace();
            } finally {
                // Runs whether or not parsing succeeded, so the view always receives the current
                // field values.
                radarView.setCount(count);
                // Data and titles are forwarded only when non-empty, leaving RadarView's defaults
                // in place otherwise.
                if(dataValues!=null&&dataValues.length!=0)
                {
                    radarView.setData(dataValues);
                }
                if(strings!=null&&strings.length!=0)
                {
                    radarView.setTitles(strings);
                }
                // Only the exact string "true" enables the filled polygons; any other value
                // disables them.
                if(iscovered.equals("true"))
                {
                    radarView.setiscovered(true);
                }
                else
                {
                    radarView.setiscovered(false);
                }
                radarView.setMainPaintColor(Color.parseColor(cobwebcolor));
                radarView.setTextPaintColor(Color.parseColor(textcolor));
                // Passing null here clears the view's series colors.
                radarView.setValuePaintColor(coveredcolor);
                radarView.setmaxValue(maxValue);
                radarView.setValueColor(valueColor);
                radarView.setValueFont(valueFont);
            }
        }
    }

}
