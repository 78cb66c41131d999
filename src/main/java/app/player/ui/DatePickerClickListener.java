/*
 * Opens a date picker preset to the fragment's dateMillis, and when a date is set, writes it back
 * into dateMillis and the date label in the fragment's viewMain. Both the click handler and the
 * date-set callback read the fragment's live fields, so the fragment must have built viewMain and
 * set dateMillis before the button can be clicked.
 */
package app.player.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gr.java_conf.dbit.cndplayer.R;

 public class DatePickerClickListener implements View.OnClickListener {
    public final FindDialogFragment dialog;

    public DatePickerClickListener( FindDialogFragment dialog) {
            this.dialog = dialog;
        }

        @Override
    public void onClick(View v) {
            Date date = new Date(dialog.dateMillis);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Calendar months run from 0 to 11, the same numbering DatePickerDialog takes and
            // returns, so MONTH passes through without any offset.
            DatePickerDialog dlg = new DatePickerDialog(
                    dialog.getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                            // dateMillis is read again here rather than taken from the click, so a
                            // value changed while the picker was open is the one that gets
                            // adjusted.
                            Date date = new Date(dialog.dateMillis);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // Only the year, month and day are replaced, so the hour and minute
                            // already in dateMillis are kept; for example, 9:30 stays 9:30 on the
                            // new day.
                            calendar.set(year, month, dayOfMonth);
                            Date newDate = calendar.getTime();
                            dialog.dateMillis = newDate.getTime();

                            DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(dialog.getContext());
                            ((TextView) dialog.viewMain.findViewById(R.id.textView_date)).setText(dateFormatter.format(newDate));
                        }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

            dlg.show();
        }
}
