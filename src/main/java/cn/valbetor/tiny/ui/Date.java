/*
 * A form input whose date is picked from a dialog instead of typed, kept as formatted text in the
 * element's "value" attribute. The constructor seeds year, month and day with today and routes
 * clicks to focus(), which opens the dialog. showDatePicker re-reads "value" into those fields,
 * builds the dialog and its range with setDateRange, and shows it. The listener writes the chosen
 * date back as text and fires onTextChange. blur and onDestroy dismiss the open dialog and drop
 * it.
 */
package cn.valbetor.tiny.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import cn.valbetor.tiny.tml.dom.impl.DateElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.PerfSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期控件
 */
public class Date extends Input {

	/**
	 * The picker's date, with month zero-based as Calendar uses it; each new dialog opens on these
	 * values, and both a parsed "value" and a user pick overwrite them.
	 */
	private int year;
	private int month;
	private int dayOfMonth;
	protected boolean enabled = false;
	private DatePickerDialog datePickerDialog;

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String format = element.getAttribute("format");
			String strformat = "yyyy-MM-dd";
			if (!TextUtils.isEmpty(format)) {
				strformat = format;
			}
			SimpleDateFormat df = new SimpleDateFormat(strformat);
			// Only year, month and day are set, so the other fields of the Calendar keep the
			// current time; a "format" pattern with time fields would print that time.
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			Date.this.year = year;
			Date.this.month = monthOfYear;
			Date.this.dayOfMonth = dayOfMonth;
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			String dateText = df.format(calendar.getTime());
			((DateElement) Date.this.element).setAttribute("value", dateText);
			// The attribute is updated before onTextChange, so anything reacting to the change
			// reads the new value.
			Date.this.element.onTextChange(dateText, 0, 0);
		}
	};
	/**
	 * Both the listener and showDatePicker cast this to DateElement, so the element passed to the
	 * constructor has to be one.
	 */
	private TmlElement element;

	public Date(final Context context, TmlElement el) {
		super(context, el);
		this.element = el;

		// Posted to the handler so it runs after the constructor returns. The inner field is
		// enabled only when "disable" is exactly "false"; with the attribute absent it stays
		// disabled.
		handler.post(new Runnable() {

			public void run() {
				editText.setClearButtonMode(EditTextField.ClearMode.NEVER);
				editText.clearFocus();
				editText.setEnabled(element.getAttribute("disable") != null && element.getAttribute("disable").equals("false"));
			}
		});
		// 默认选中当前日期
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTime(new java.util.Date());
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				focus();
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public void focus() {
		showDatePicker();
	}

	@Override
	public void blur() {
		if (datePickerDialog != null) {
			datePickerDialog.dismiss();
			datePickerDialog = null;
		}
	}

	/**
	 * 显示DatePicker
	 */
	private void showDatePicker() {
		// With "disable" set to "true" no dialog opens, so the stored value cannot change.
		if (element.getAttribute("disable") != null && element.getAttribute("disable").equals("true")) {
			return;
		}
		// Changes the process-wide default locale to the resources' locale, which the
		// SimpleDateFormat instances here pick up because none is given a locale.
		Locale.setDefault(getResources().getConfiguration().locale);
		String vStr = ((DateElement) element).getAttribute("value");
		if (!TextUtils.isEmpty(vStr)) {
			// With a "format" attribute the value is parsed with that pattern. Otherwise it is
			// read as year-month-day split on "-", and the month is shifted to
			// zero-based, so "…-03-…" becomes 2. If parsing throws partway, the fields already
			// assigned keep their new values and the rest keep their old ones.
			String format = element.getAttribute("format");
			String[] dates = vStr.split("-");
			if (!TextUtils.isEmpty(format)) {
				try {
					Calendar parsed = Calendar.getInstance(Locale.CHINA);
					parsed.setTime(new SimpleDateFormat(format).parse(vStr));
					year = parsed.get(Calendar.YEAR);
					month = parsed.get(Calendar.MONTH);
					dayOfMonth = parsed.get(Calendar.DAY_OF_MONTH);
				} catch (ParseException e) {
				}
			} else if (dates.length == 3) {
				String y = dates[0];
				String m = dates[1];
				String d = dates[2];
				try {
					year = Integer.parseInt(y);
					month = Integer.parseInt(m) - 1;
					dayOfMonth = Integer.parseInt(d);
				} catch (Exception e) {

				}

			}
		}

		// A "showStyle" of "mouth" selects the light device-default dialog theme; any other value
		// uses the context's default theme.
		if (element.getAttribute("showStyle") != null && element.getAttribute("showStyle").equals("mouth")) {

			datePickerDialog = new DatePickerDialog(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, dateSetListener, year, month, dayOfMonth);
		} else {
			datePickerDialog = new DatePickerDialog(getContext(), dateSetListener, year, month, dayOfMonth);

		}

		DatePicker dp = datePickerDialog.getDatePicker();
		// 设置起始和终止日期
		setDateRange(dp);
		// 设置禁止编辑
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		// The layout tweak comes after show() and expects the picker's first child to be a
		// ViewGroup with at least two children.
		datePickerDialog.show();

		View g = ((ViewGroup) datePickerDialog.getDatePicker().getChildAt(0)).getChildAt(1);
		g.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * 设置禁止编辑
	 * 
	 * @param list
	 *            DatePicker的ViewGroup(线性布局)
	 */
	private void setDisabledTextViews(ViewGroup list) {
		int count = list.getChildCount();
		for (int n = 0; n < count; ++n) {
			View child = list.getChildAt(n);
			if (child instanceof EditText) {
				child.setFocusable(false);
				child.setFocusableInTouchMode(false);
			} else if (child instanceof ViewGroup) {
				setDisabledTextViews((ViewGroup) child);
			}
		}
	}

	/**
	 * 设置日期的数值范围
	 * 
	 * @param dp
	 */
	private void setDateRange(DatePicker dp) {
		// 设置日期
		String langCode;
		if (PerfSettings.isChangeLang()) {
			langCode = PerfSettings.getSystemLanguage();
		} else {
			Locale locale = getResources().getConfiguration().locale;
			langCode = locale.getLanguage();
			String country = locale.getCountry();
			if (langCode.equals("zh")) {
				langCode = langCode + "-" + country;
			} else if (langCode.equals("th")) {
				langCode = langCode + "-HK";
			}
		}
		// Without a "format" attribute the bounds are read year-first, like the value, in every
		// language.
		String defaultPattern = "yyyy-MM-dd";
		if (langCode.equals("zh-Hans") || langCode.equals("zh-Hant")) {
			defaultPattern = "yyyy-MM-dd";
		}

		String strformat = element.getAttribute("format");
		String minDate = element.getAttribute("minDate");
		String maxDate = element.getAttribute("maxDate");
		String finalPattern = TextUtils.isEmpty(strformat) ? defaultPattern : strformat;
		SimpleDateFormat sdf = new SimpleDateFormat(finalPattern);
		// Zero means no bound: a missing or unparsable attribute leaves it at 0.
		long minTime = 0;
		if (!TextUtils.isEmpty(minDate)) {
			try {
				minTime = sdf.parse(minDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		long maxTime = 0;
		if (!TextUtils.isEmpty(maxDate)) {
			try {
				maxTime = sdf.parse(maxDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The minimum is applied only when it is positive, and the maximum only when it is later
		// than minTime. For example, a maxDate earlier than minDate is ignored, while with no
		// minDate any positive maxDate is applied.
		if (minTime > 0) {
			dp.setMinDate(minTime);
		}
		if (maxTime > minTime) {
			dp.setMaxDate(maxTime);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (datePickerDialog != null) {
			datePickerDialog.dismiss();
			datePickerDialog = null;
		}
	}
}
