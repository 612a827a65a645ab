/*
 * Shows a modal picker dialog built from a script options object and reports the choice back to
 * the script's "select" function. The "type" option picks the mode: "datetime" uses date and time
 * widgets with a format pattern, "link" builds cascading NumberPickers over a name/value/children
 * tree, and any other type builds independent columns from each entry's "data" list. show stores
 * the select function and the data array in fields, and the OK listeners read them later. In link
 * mode, the pickers list holds the level pickers, and updatePicker and getArrOnPickIdx walk data
 * down through their current selections.
 */
package cn.valbetor.tiny.script;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MutiPicker {
	private static final String TAG = MutiPicker.class.getSimpleName();
	private V8 v8;
	private TinyContext tinyContext;
	private V8Function select;
	private V8Array data;
	/**
	 * Link-mode pickers in level order: index i is the picker tagged i, whatever its place on
	 * screen. Filled by show, one picker per level.
	 */
	List<NumberPicker> pickers = new ArrayList<>();
	final String nameKey = "name";
	final String valueKey = "value";
	final String childrenKey = "children";
	private String format;
	/**
	 * Taken from whether the first top-level item has a "value" key; it decides whether OK returns
	 * the selected objects or only their displayed names.
	 */
	private boolean linkHasValue = false;
	/**
	 * Names from "defaultSelect", one per level, matched by name in each level's list.
	 */
	private String[] mDefData = null;
	/**
	 * When false, each new picker is inserted at the front, so level 0 ends up rightmost and
	 * defaultSelect is read back to front.
	 */
	private boolean mOrder = true;//true 级联从左到右
	public MutiPicker(TinyContext app,V8 v8) {
		this.v8 = v8;
		this.tinyContext=app;
	}
	
	/**
	 * Only replaces the picker list; the options and data arguments are not read.
	 */
	public void init(final V8Object options,String... data) {
		pickers = new ArrayList<>();
	}
	
	
	public void show(final V8Object options) {
		AlertDialog.Builder builder = new AlertDialog.Builder(tinyContext.context);
		// Kept in fields because the OK listeners run after this method has returned and released
		// options.
		select = (V8Function) options.getObject("select");
		data = options.getArray("data");
		String type = options.getString("type");
		if ("datetime".equals(type)) {
			V8Object options2 = options.getObject("options");
			format = options2.getString("format");
			View view = View.inflate(tinyContext.context, R.layout.dialog_datetime, null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
			// A format that is exactly a time pattern (case ignored) hides the date widget.
			if ("HH:mm".equalsIgnoreCase(format) || "HH-mm".equalsIgnoreCase(format) || "HH/mm".equalsIgnoreCase(format)) {
				datePicker.setVisibility(View.GONE);
			}
			// The time widget stays only if the format holds an hour-minute pair with ':', '-' or
			// '/'; for example, "yyyy-MM-dd" hides it.
			if (!format.contains("HH:mm") && !format.contains("HH-mm") && !format.contains("HH/mm")) {
				timePicker.setVisibility(View.GONE);
			}
			builder.setView(view);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(java.lang.System.currentTimeMillis());
			// Both widgets start at the current moment; no date-change listener is set.
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String format2 = format;
					// An empty format falls back to a full date-and-time pattern.
					if (TextUtils.isEmpty(format2)) {
						format2 = "yyyy-MM-dd HH:mm";
					}
					SimpleDateFormat sdf = new SimpleDateFormat(format2);
					Calendar c = Calendar.getInstance(Locale.getDefault());
					// Only year through minute are set, so seconds and milliseconds keep the
					// values of the moment OK was pressed.
					c.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
					String dateTime = sdf.format(c.getTime());
					dialog.cancel();
					// The script gets one string argument, the formatted date; the argument array
					// is released after the call.
					V8Array array = new V8Array(v8);
                    array.push(dateTime);
					try {
						select.call(v8, array);
					} catch (Exception e) {
						e.printStackTrace();
					}
					array.release();
				}
			});
		}else if("link".equals(type)){
			// A missing "order" means left to right; any value other than the string "true"
			// reverses it.
			mOrder = !options.contains("order") || options.getString("order").equals("true");
			if(options.contains("defaultSelect") && options.get("defaultSelect") instanceof V8Array) {
				mDefData = getArr(options.getArray("defaultSelect"));
			}
			LinearLayout.LayoutParams params;
			final LinearLayout linearLayout = new LinearLayout(tinyContext.context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
			);
			params.gravity = Gravity.CENTER_VERTICAL;
			linearLayout.setLayoutParams(params);
			// The tree's shape is taken from the first top-level item alone: whether it has values
			// and how deep its children go.
			V8Object childrenobj = (V8Object) data.get(0);
			linkHasValue = childrenobj.contains(valueKey);
			// Depth follows the first child at each level. Example:
			// [{name:"A",children:[{name:"B",children:[{name:"C"}]}]}] gives 2 at A, then 3 when B
			// also has children, and stops at C.
			int length = 1;
			if(childrenobj.contains(childrenKey)){
				length = 2;
                try {
                    V8Array childArr = childrenobj.getArray(childrenKey);
                    while (((V8Object) childArr.get(0)).contains(childrenKey)){
                        childArr = ((V8Object) childArr.get(0)).getArray(childrenKey);
                        length++;
                    }
                } catch (Exception e){
                    // stop counting levels at the first malformed or empty level
                }
			}
			TinyLog.i(MutiPicker.class.getName(), "级数:"+length);
			for (int i = 0;i < length; i++){
				NumberPicker numberPicker = new NumberPicker(tinyContext.context);
				numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				numberPicker.setLayoutParams(params);
				int value = 0;
				// Level 0 lists data itself. Deeper levels list the children under the current
				// selections of the pickers already added, which getArrOnPickIdx reads.
				if(i == 0){
					if(mDefData != null){
						// With three levels and reversed order, the picker for level 0 reads
						// defData[2]. A name that is not found selects index 0.
						value = getPickerValue(mDefData,mOrder?i:(length-1-i),data);
					}
					String[] values = getArr(data);
					numberPicker.setMinValue(0);
					numberPicker.setMaxValue(data.length()-1);
					numberPicker.setDisplayedValues(values);
					numberPicker.setValue(value); 
				}else {
					// When no child list is found, this picker keeps its default range and shows
					// no names.
					V8Array array = getArrOnPickIdx(i);
					if(mDefData != null){
						value = getPickerValue(mDefData,mOrder?i:(length-1-i),array);
					}
					if(array != null){
						String[] objects = this.getArr(array);
						numberPicker.setMinValue(0);
						numberPicker.setMaxValue(array.length() - 1);
						numberPicker.setDisplayedValues(objects);
						numberPicker.setValue(value);
					}
				}
				// The tag is the level, read back by updatePicker to know which lower levels to
				// rebuild.
				numberPicker.setTag(i);
				numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
											  int newVal) {
						updatePicker(picker);
					}
				});
				// A 10x10 spacer is placed before each picker.
				TextView space = new TextView(tinyContext.context);
				params = new LinearLayout.LayoutParams(
						10,
						10
				);
				params.weight = 0;
				space.setLayoutParams(params);
				linearLayout.addView(space);
				if(mOrder) {
					linearLayout.addView(numberPicker);
				}else {
					linearLayout.addView(numberPicker,0);
				}
				pickers.add(numberPicker);
			}
			builder.setView(linearLayout);
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						List<Object> list = new ArrayList<>();
						V8Array ret = new V8Array(v8);
						// With values, the selected objects are found level by level, each in the
						// children of the one above.
						V8Object[] chosen = new V8Object[pickers.size()];
						// Uses each picker's current index, starting from the top-level data
						// array.
						if(linkHasValue){
							V8Array levelData = data;
							for (int level = 0; level < chosen.length; level++) {
								chosen[level] = (V8Object) levelData.get(pickers.get(level).getValue());
								levelData = chosen[level].getArray(childrenKey);
							}
						}
                        for (int i = 0; i < linearLayout.getChildCount(); i++) {
                            View child = linearLayout.getChildAt(i);
                            if (child instanceof NumberPicker){
                                NumberPicker numberPicker = (NumberPicker) child;
                                // Layout children are walked left to right, so both results are in
                                // on-screen order. With values, each step pushes the object selected
                                // at this picker's level.
                                if(linkHasValue){
                                    ret.push(chosen[pickers.indexOf(numberPicker)]);
                                }else {
                                    // Without values, only the displayed name at the selected
                                    // index is collected.
                                    list.add(numberPicker.getDisplayedValues()[numberPicker.getValue()]);
                                }
                            }
                        }
						dialog.cancel();
						if(!linkHasValue) {
							ret = V8ObjectUtils.toV8Array(v8, list);
						}
						// select receives a single argument: the array of chosen objects or names.
						V8Array array = new V8Array(v8).push(ret);
						try {
							select.call(v8, array);
						} finally {
							ret.release();
							array.release();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		} else {
			final LinearLayout linearLayout = new LinearLayout(tinyContext.context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
			);
			params.gravity = Gravity.CENTER_VERTICAL;
			linearLayout.setLayoutParams(params);
			// Each data entry is {data:[...], label?}. Every picker is followed by exactly one
			// TextView (a label or a 10x10 spacer), so the layout's children alternate picker,
			// text view.
			for (int i = 0;i < data.length(); i++){
				V8Object object = (V8Object) data.get(i);
				V8Array array = (V8Array) object.get("data");
				String[] objects = new String[array.length()];
				for (int j = 0; j < array.length(); j++) {
					objects[j] = array.get(j).toString();
				}
				NumberPicker numberPicker = new NumberPicker(tinyContext.context);
				numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				numberPicker.setLayoutParams(params);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(array.length() - 1);
				numberPicker.setDisplayedValues(objects);
				linearLayout.addView(numberPicker);
				TextView space = new TextView(tinyContext.context);
				// When a label is present, it is shown to the right of its column.
				if (object.get("label") != V8.getUndefined()) {
					space.setText(object.get("label").toString());
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
					params.weight = 0;
					space.setLayoutParams(params);
					linearLayout.addView(space);
				} else {
					params = new LinearLayout.LayoutParams(
							10,
							10
					);
					params.weight = 0;
					space.setLayoutParams(params);
					linearLayout.addView(space);
				}
			}
			builder.setView(linearLayout);
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<Object> list = new ArrayList<>();
					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						View child = linearLayout.getChildAt(i);
						if (child instanceof NumberPicker){
							NumberPicker numberPicker = (NumberPicker) child;
							// Picker children sit at even indexes, so i/2 gives the data entry:
							// children 0, 2 and 4 map to entries 0, 1 and 2.
							V8Object ch_object = (V8Object) data.get(i/2);
							V8Array ch_array = (V8Array) ch_object.get("data");
							TinyLog.i(MutiPicker.class.getName(), i/2+"----"+ch_array.get(numberPicker.getValue()).toString());
							// Each column reports its chosen entry as a string, whatever its
							// script type.
							list.add(ch_array.get(numberPicker.getValue()).toString());
						}
					}
					V8Array array = V8ObjectUtils.toV8Array(v8, list);
					dialog.cancel();
					V8Array array2 = new V8Array(v8).push(array);
					try {
						select.call(v8, array2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					array.release();
					array2.release();
				}
			});
		}
		builder.create().show();
		// options is released once the dialog is shown; the select and data fields obtained from
		// it are used later by the listeners.
		options.release();
	}
	/**
	 * Object entries show their "name" property; any other entry shows its toString form.
	 */
	private String[] getArr(V8Array data){
		String[] objects = new String[data.length()];
		for (int j = 0; j < data.length(); j++) {
			Object object = data.get(j);
			if(object instanceof V8Object) {
				objects[j] = ((V8Object) object).getString(nameKey);
			}else {
				objects[j] = object.toString();
			}
		}
		return objects;
	}
	/**
	 * Rebuilds every picker below the changed level, top to bottom. Each rebuild reads the current
	 * values of the pickers above it, so with 3 levels, a change at level 0 refreshes level 1
	 * first and then level 2 from level 1's new list.
	 */
	private void updatePicker(NumberPicker updataPicker){
		try {
			int posi = (int) updataPicker.getTag();
			int picNum = pickers.size();
			TinyLog.i(MutiPicker.class.getName(), posi+" changed");
			for (int i = posi; i < picNum - 1; i++){
				NumberPicker numberPicker = pickers.get(i + 1);
				V8Array array = getArrOnPickIdx(i+1);
				String[] objects = this.getArr(array);
				// The old names are cleared first so the new range is not checked against a name
				// list of a different length.
				numberPicker.setDisplayedValues(null);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(array.length() - 1);
				numberPicker.setDisplayedValues(objects);
			}
		} catch (Exception e) {
			// Any failure, such as a selected item with no children, is logged, and the remaining
			// lower pickers keep their old lists.
			TinyLog.e(TAG, e.getClass().getName()+":"+e.getMessage());
		}
	}
	/**
	 * Returns the index of the first object whose "name" equals defData[level], or 0. For example,
	 * names ["a","b"] with default "b" give 1. Every entry must be an object.
	 */
	private int getPickerValue(String[] defData,int level,V8Array array){
		int value = 0;
		if(defData!=null){
			String name = defData[level];
			for (int i = 0; i < array.length(); i++) {
				V8Object object = (V8Object) array.get(i);
				if(object.contains(nameKey) && name.equals(object.getString(nameKey))){
					value = i;
					break;
				}
			}
		}
		return value;
	}
	/**
	 * Follows the selected child of pickers 0 to idx-1 down from data and returns the list at
	 * depth idx; idx 0 returns data itself. Intermediate handles are released, and data never is.
	 */
	private V8Array getArrOnPickIdx(int idx){
		V8Array array = data;
		for (int i = 0;i < idx;i++) {
			V8Object object = (V8Object) array.get(pickers.get(i).getValue());
			V8Array next = object.getArray(childrenKey);
			object.release();
			if (array != data) {
				array.release();
			}
			array = next;
		}
		return array;
	}
}
