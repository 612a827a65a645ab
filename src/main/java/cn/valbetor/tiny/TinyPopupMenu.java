/*
 * Shows one shared menu of text items beside a page element, built from a V8 object passed in from
 * script. setTinyContext must be called before showMenu, which uses that context to find the
 * anchor element and the window service. setSelectedIndex sets which item the next showMenu styles
 * as selected and marks with a check sign. showMenu reads the options, builds one TextView per
 * item and places a PopupWindow near the anchor; if the items would run past the screen bottom, it
 * mirrors their order. Clicks report each item's index in the data array, and dismiss closes the
 * last window created.
 */
package cn.valbetor.tiny;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

public class TinyPopupMenu {
    /**
     * Set through setTinyContext; showMenu reads it without a null check, both to resolve the
     * anchor element and to get the window service.
     */
    private TinyContext tinyContext;
    /**
     * Holds the most recent window built by showMenu, so dismiss closes only that one; it stays
     * null until an anchor element has been found once.
     */
    private PopupWindow popupWindow = null;

    /**
     * Index into the data array of the item drawn with the selected style; -1 matches no item. It
     * lives on the singleton, so it carries over between showMenu calls until changed.
     */
    private int selectedIndex = -1;

    /**
     * 单例内部类，用于保证弹出菜单单实例
     **/
    private static class SingletonHolder {
        /**
         * Built when the holder class is first loaded, which happens on the first getInstance
         * call.
         */
        private static final TinyPopupMenu INSTANCE = new TinyPopupMenu();
    }

    /**
     * Private constructor
     **/
    private TinyPopupMenu() {
    }

    public static final TinyPopupMenu getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public TinyPopupMenu setTinyContext(TinyContext tinyContext) {
        this.tinyContext = tinyContext;
        return this;
    }

    /**
     * The KITKAT target covers View.isLaidOut, used below to skip showing while the page
     * refreshes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public TinyPopupMenu showMenu(Context context,ItemClickListener clickListener, DialogInterface.OnCancelListener l, V8Object menuData) {

        //加载菜单布局
        LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mutimenu, null);

        // Each entry is cast to String below, so every item in "data" is expected to be a string.
        V8Array data = menuData.getArray("data");
        int width = 0;
        int height = 0;
        int itemHeight = 0;
        String normalBackground = null, normalColor = null, normalFontSize = null;
        String selectedBackground = null, selectedColor = null, selectedFontSize = null, selectedImage = null, selectedImageEdgeLeft = null;
        TmlElement tmlElement = null;
        V8Object options_js = menuData.getObject("options");
        String[] keys = options_js.getKeys();
        int length = keys.length;
        for (int i = 0; i < length; i++) {
            if (keys[i].equals("element")) {
                // The script element is matched to its native TmlElement by its tiny_js_uuid; the
                // anchor's measured width and height later set the item width and the vertical
                // offset.
                String tiny_js_uuid = options_js.getObject("element").getString("tiny_js_uuid");
                tmlElement = tinyContext.getCurDocument().getJSElement(tiny_js_uuid);
                if (tmlElement != null) {
                    width = tmlElement.getRenderable().getMeasuredWidth();
                    height = tmlElement.getRenderable().getMeasuredHeight();
                    int[] position = new int[2];
                    tmlElement.getRenderable().getLocationOnScreen(position);
                }

            } else if (keys[i].equals("height")) {
                // A value whose string form is not an integer, such as 40.5, makes parseInt throw
                // NumberFormatException.
                itemHeight = Integer.parseInt(options_js.get("height").toString());

            }else if(keys[i].equals("normal")) {
                V8Object v8Object = options_js.getObject("normal");
                String[] keys1 = v8Object.getKeys();
                int length1 = keys1.length;
                for (int j = 0; j < length1;j++){
                    if(keys1[j].equals("background-color")) {
                        normalBackground = (String) v8Object.get("background-color");
                    } else if(keys1[j].equals("color")) {
                        normalColor = (String) v8Object.get("color");
                    } else if(keys1[j].equals("font-size")) {
                        normalFontSize = (String) v8Object.get("font-size");
                    }
                }

            }else if(keys[i].equals("selected")) {
                V8Object v8Object = options_js.getObject("selected");
                String[] keys1 = v8Object.getKeys();
                int length1 = keys1.length;
                for (int j = 0; j < length1;j++){
                    if(keys1[j].equals("background-color")) {
                        selectedBackground = (String) v8Object.get("background-color");
                    } else if(keys1[j].equals("color")) {
                        selectedColor = (String) v8Object.get("color");
                    } else if(keys1[j].equals("font-size")) {
                        selectedFontSize = (String) v8Object.get("font-size");
                    } else if(keys1[j].equals("image")) {
                        selectedImage = (String) v8Object.get("image");
                    } else if(keys1[j].equals("image-edge-left")) {
                        selectedImageEdgeLeft = (String) v8Object.get("image-edge-left");
                    }
                }
            }
        }

        // Sums only explicit item heights; without a "height" option it stays 0, so the menu never
        // counts as overflowing the screen.
        float realItemsHeight = 0;
        int dataSize = data.length();
        for( int i= 0; i <dataSize; i++) {
            final int position=i;
            String itemText = (String) data.get(i);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setGravity(Gravity.CENTER);
            if (width > 0) {
                textView.setWidth(width);
            }
            if (itemHeight > 0) {
                // Example: height 40 with ratio 2.5 gives a 100-pixel item, and each item adds 100
                // to realItemsHeight.
                textView.setHeight((int)(itemHeight * TinyContext.ratio));
                realItemsHeight += itemHeight * TinyContext.ratio;
            }

            if(i ==selectedIndex){
                if (selectedColor != null) {
                    textView.setTextColor(Color.parseColor(selectedColor));
                }
                if (selectedFontSize != null) {
                    // setTextSize(float) takes scaled pixels (sp), so "14" means 14sp; a
                    // non-integer string throws NumberFormatException, and a bad colour string
                    // makes Color.parseColor throw IllegalArgumentException.
                    textView.setTextSize(Integer.parseInt(selectedFontSize));
                }
                if(selectedBackground != null) {
                    textView.setBackgroundColor(Color.parseColor(selectedBackground));
                }
                // The check mark is part of the text, so the swap below moves it along with the
                // item's label.
                textView.setText(itemText+"  √");
            }else{
                if (normalColor != null) {
                    textView.setTextColor(Color.parseColor(normalColor));
                }
                if (normalFontSize != null) {
                    textView.setTextSize(Integer.parseInt(normalFontSize));
                }
                if(normalBackground != null) {
                    textView.setBackgroundColor(Color.parseColor(normalBackground));
                }
                textView.setText(itemText);
            }

            textView.setLayoutParams(lp);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // position is a per-iteration final copy, so each item reports its own index
                    // in the data array.
                    clickListener.onClick(position);
                }
            });
            layout.addView(textView);
        }
        //以上初始化数据完毕

        int popWinHeight = (int)realItemsHeight;
        WindowManager wm = (WindowManager) tinyContext.getTiny().getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int scWidth = dm.widthPixels;
        int scHeight = dm.heightPixels;
        TinyLog.i("===== tmlElement","popWinHeight:"+popWinHeight+" , WindowManager[width:"+scWidth+",height:"+scHeight+"]");
        // With no anchor element, no window is created and popupWindow keeps any earlier window.
        if (tmlElement == null) {
            return this;
        }
        int[] position = new int[2];
        tmlElement.getRenderable().getLocationOnScreen(position);

        Rect outRect = new Rect();
        tmlElement.getRenderable().getGlobalVisibleRect(outRect);
        // Passing true makes the window focusable, so it takes key and touch focus while open.
        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, true);

        //点击其他地方消失
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Together with the transparent background set above, focus and outside touch let a tap
        // elsewhere close the window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);//让PopupWindow可触摸
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        TinyLog.i("===== tmlElement", "renderable坐标: "+tmlElement.getRenderable().getX()+" , "+tmlElement.getRenderable().getY()+" , position("+position[0]+","+position[1]+") , position2("+outRect.left+","+outRect.bottom+")");

        // The element with id "paging" acts as a second reference line for placement.
        TmlElement pager = (TmlElement)tinyContext.getCurDocument().getElementById("paging");
        int[] pos2 = new int[2];
        // Without a "paging" element pos2 stays at 0, so the menu is placed at the anchor.
        if (pager != null) {
            pager.getRenderable().getLocationOnScreen(pos2);
        }
        TinyLog.i("===== tmlElement", "renderable坐标:  pager.position("+pos2[0]+","+pos2[1]+")");

        // The test uses the anchor's visible bottom edge; example: bottom 1600 plus menu 400 is
        // over a screen height of 1800, so the list is mirrored.
        if(outRect.bottom + popWinHeight >scHeight) {
            TinyLog.i("===== tmlElement", "超出底部展示...");
            // 菜单向上展开时倒序排列各项
            for (int i = 0; i < dataSize / 2; i++) {
                // Pairs i and dataSize-1-i swap their text; with an odd count the middle item
                // stays put and keeps its first listener, which already reports its own index.
                TextView fTextView = (TextView) layout.getChildAt(i);
                TextView eTextView = (TextView) layout.getChildAt(dataSize - 1 - i);

                String itemText = fTextView.getText().toString();
                fTextView.setText(eTextView.getText().toString());
                eTextView.setText(itemText);
                final int eposition = dataSize - 1 - i;
                final int fposition = i;

                fTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // This view now shows the text of item dataSize-1-i, so it reports that
                        // index and the caller still gets the index of the item the user tapped.
                        clickListener.onClick(eposition);
                    }
                });
                eTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        clickListener.onClick(fposition);
                    }
                });
            }
            // applyItemStyles sets only the attributes whose style strings are non-null, so the
            // old selected view is first reset to the defaults of a fresh TextView; otherwise
            // selected colours could stay on the wrong row.
            if (selectedIndex >= 0 && selectedIndex < dataSize) {
                TextView oldSelected = (TextView) layout.getChildAt(selectedIndex);
                TextView plain = new TextView(context);
                oldSelected.setTextColor(plain.getTextColors());
                oldSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX, plain.getTextSize());
                oldSelected.setBackground(plain.getBackground());
            }
            // The selected item now sits at the mirrored index; example: 5 items with
            // selectedIndex 1 gives 3. With selectedIndex -1 the index is dataSize, which matches
            // no child, so every row gets the normal style.
            this.applyItemStyles(layout, dataSize -1 -selectedIndex , dataSize , selectedColor ,selectedFontSize , selectedBackground , normalColor ,normalFontSize , normalBackground);
        }else{
            TinyLog.i("===== tmlElement", "不超出...");
        }

        // An anchor that is not laid out yet means the page is still refreshing, so nothing is
        // shown. popupWindow has already been replaced, though, so dismiss() still targets it.
        if(!tmlElement.getRenderable().isLaidOut()){// 页面正在刷新中
            //刷新未完成则不展示
            TinyLog.i("===== tmlElement", "页面没有刷新完全...");
        }else{
            // Compares screen y of the anchor and of the paging element; without a paging element
            // pos2[1] is 0 and the else branch runs for any anchor at or below the screen top.
            if(position[1] <pos2[1]){

                // The first style is used when the list is mirrored, the second otherwise; in this
                // branch both place the menu at the paging element's y plus the anchor height.
                if(outRect.bottom + popWinHeight >scHeight) {
                    popupWindow.setAnimationStyle(R.style.PopupAnimation2);
                }else {
                    popupWindow.setAnimationStyle(R.style.PopupAnimation);
                }
                TinyLog.i("===== tmlElement", "showAtLocation : ("+outRect.left+","+(pos2[1]+height)+")");
                popupWindow.showAtLocation(tmlElement.getRenderable(), Gravity.TOP|Gravity.LEFT, outRect.left, pos2[1]+height);
            }else {
                if(outRect.bottom + popWinHeight >scHeight) {
                    popupWindow.setAnimationStyle(R.style.PopupAnimation2);
                    // Opens above the anchor by the menu height; example: anchor y 1500 and menu
                    // 400 gives y 1100, and the mirrored order puts the first data item next to
                    // the anchor.
                    popupWindow.showAtLocation(tmlElement.getRenderable(), Gravity.TOP|Gravity.LEFT, outRect.left, position[1]-popWinHeight);
                }else {
                    popupWindow.setAnimationStyle(R.style.PopupAnimation);
                    // Opens just below the anchor: its screen y plus its measured height.
                    popupWindow.showAtLocation(tmlElement.getRenderable(), Gravity.TOP|Gravity.LEFT, outRect.left, position[1]+height);
                }
                TinyLog.i("===== tmlElement", "showAsDropDown...");
            }
            popupWindow.update();
        }
        return this;
    }


    /**
     * Walks the first dataSize children of layout, so layout must hold at least that many
     * TextViews; null style strings leave that attribute as it is.
     */
    void applyItemStyles(LinearLayout layout, int selectedIndex , int dataSize , String selectedColor ,String selectedFontSize, String selectedBackground , String normalColor ,String normalFontSize , String normalBackground){
        for (int j = 0 ; j< dataSize ; j ++){
            TextView textView = (TextView)layout.getChildAt(j);
            if(j ==selectedIndex) {
                if (selectedColor != null) {
                    textView.setTextColor(Color.parseColor(selectedColor));
                }
                if (selectedFontSize != null) {
                    textView.setTextSize(Integer.parseInt(selectedFontSize));
                }
                if(selectedBackground != null) {
                    textView.setBackgroundColor(Color.parseColor(selectedBackground));
                }
            }else{

                if (normalColor != null) {
                    textView.setTextColor(Color.parseColor(normalColor));
                }
                if (normalFontSize != null) {
                    textView.setTextSize(Integer.parseInt(normalFontSize));
                }
                if(normalBackground != null) {
                    textView.setBackgroundColor(Color.parseColor(normalBackground));
                }
            }
        }
    }

    /**
     * Closes only the window from the latest showMenu that found an anchor; before that,
     * popupWindow is null and nothing happens.
     */
    public TinyPopupMenu dismiss(){
        if(popupWindow != null){
            popupWindow.dismiss();
        }
        return this;
    }
    /**
     * No range check; an index outside the data simply styles no item as selected.
     */
    public TinyPopupMenu setSelectedIndex(int index){
        this.selectedIndex =index;
        return this;
    }

    /**
     * Receives the item's index in the menu data array.
     */
    public interface ItemClickListener {
        void onClick(int position);
    }
}
