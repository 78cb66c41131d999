/*
 * Opens a 24-hour TimePickerDialog preset to the hour and minute of the owner's dateMillis. On
 * confirmation only the hour and minute are replaced, so the day and the seconds are kept, and the
 * result is stored back in dateMillis and shown in textView_time in the device's time format.
 */
package app.player.ui;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gr.java_conf.dbit.cndplayer.R;

public class TimeButtonListener
	implements android.view.View.OnClickListener
{
	public final FindDialogFragment owner;

	public TimeButtonListener(FindDialogFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View aView)
	{
		Date date = new Date(owner.dateMillis);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		new TimePickerDialog(
			owner.getContext(),
			new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(
					TimePicker view,
					int hourOfDay,
					int minute)
				{
					// Reads dateMillis again when the time is set instead of reusing the calendar
					// from the click, so any date change made in the meantime is kept.
					Date date = new Date(owner.dateMillis);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					date = cal.getTime();
					owner.dateMillis = date.getTime();
					DateFormat fmt =
						android.text.format.DateFormat.
							getTimeFormat(owner.getContext());
					((TextView)
					 owner.viewMain.findViewById(
						 R.id.textView_time)).
						setText(fmt.format(date));
				}
			},
			cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE),
			true)
			.show();
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
