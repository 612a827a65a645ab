/*
 * Sample CalendarCellDecorator that adds a small label above the day number on selected cells. Its
 * labels differ for single selections or range starts versus range ends. Other days are left
 * untouched.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import cn.valbetor.tiny.log.TinyLog;

import java.util.Date;

/**
 * A sample to show the check_in stubbing, user can customize the text format follow the requirements.
 */
public class HotelDecorator implements CalendarCellDecorator {
  private static final String TAG = "HotelDecorator";

  @Override public void decorate(CalendarCellView cellView, Date date) {
    // Unselected cells keep whatever text the month view gave them.
    if(cellView.isSelected()){
      TinyLog.d(TAG, cellView.getRangeState() + " " + date.getDate());
      String dayString = Integer.toString(date.getDate());
      switch (cellView.getRangeState()) {
        case NONE:
        case FIRST:
          String checkInDate = "入住";
          SpannableString ss1 = new SpannableString(checkInDate + "\n" + dayString);
          // The label and the day number sit on separate lines. Only the label, from index 0 to
          // its length, is drawn at half size.
          ss1.setSpan(new RelativeSizeSpan(0.5f), 0, checkInDate.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          cellView.getDayOfMonthTextView().setText(ss1);
          break;
        // Cells in the middle of a range fall to the default branch and keep their plain day
        // number.
        case LAST:
          String checkOutDate = "离店";
          SpannableString ss2 = new SpannableString(checkOutDate + "\n" + dayString);
          ss2.setSpan(new RelativeSizeSpan(0.5f), 0, checkOutDate.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          cellView.getDayOfMonthTextView().setText(ss2);
          break;
        default:
          break;
      }
    }
  }
}
