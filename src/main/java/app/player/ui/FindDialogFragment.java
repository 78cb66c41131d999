/*
 * Builds a search-options dialog from the FindStracture JSON saved under find_stracture, then on
 * either button reads the controls back into a new FindStracture, saves it and returns it as the
 * "find" extra. The date and time buttons hand this fragment to their listeners, which read and
 * write viewMain and dateMillis, so onCreateDialog must run before them and before sendResult. The
 * result goes to the target fragment if one is set; otherwise it goes to the activity through a
 * one-shot pending result carrying the target request code.
 */
package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import jp.gr.java_conf.dbit.cndplayer.FindStracture;
import jp.gr.java_conf.dbit.cndplayer.R;

import org.json.JSONException;

public class FindDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * viewMain is the inflated dialog layout, and every read and write of the controls goes
     * through it.
     */
    public View viewMain;
    /**
     * Epoch milliseconds of the chosen date and time; 0 means unset and is replaced with the
     * current time when the dialog opens.
     */
    public long dateMillis;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        viewMain = View.inflate(getActivity(), R.layout.dialog_find, null);

        AppSettings settings = AppSettings.instance;

        String json = settings.getString("find_stracture", null);
        // With no saved JSON, the controls keep their layout defaults and the date is now.
        if (json != null) {
            FindStracture fs = new com.google.gson.Gson().fromJson(json, FindStracture.objectType);
            ((EditText) viewMain.findViewById(R.id.editText_word)).setText(fs.word);
            ((CheckBox) viewMain.findViewById(R.id.checkBox_use_subfolder)).setChecked(fs.subfolder);

            // A null filter counts as none; a value that matches no constant leaves the radio
            // buttons as the layout sets them.
            String query_date = fs.filter_date == null ? FindStracture.filter_date_none : fs.filter_date;
            if (query_date.equals(FindStracture.filter_date_none)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_date_none)).setChecked(true);
            }
            if (query_date.equals(FindStracture.filter_date_before)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_date_before)).setChecked(true);
            }
            if (query_date.equals(FindStracture.filter_date_after)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_date_after)).setChecked(true);
            }

            dateMillis = fs.date;
            // When previous_date is set, the saved date is replaced by find_previous; a missing
            // key leaves 0, which becomes the current time below.
            if (fs.previous_date) {
                long previous = 0;
                try {
                    previous = settings.json.getLong("find_previous");
                } catch (JSONException e) {
                }
                dateMillis = previous;
            }
            ((CheckBox) viewMain.findViewById(R.id.checkBox_use_prevdate)).setChecked(fs.previous_date);

            EditText edit_min = viewMain.findViewById(R.id.editText_size_min);
            // A negative size is shown as an empty field, the same form sendResult turns back into
            // -1.
            if (fs.size_min < 0) {
                edit_min.setText("");
            } else {
                edit_min.setText(String.valueOf(fs.size_min));
            }
            EditText edit_max = viewMain.findViewById(R.id.editText_size_max);
            if (fs.size_max < 0) {
                edit_max.setText("");
            } else {
                edit_max.setText(String.valueOf(fs.size_max));
            }

            String query_histrory = fs.filter_histrory == null ? FindStracture.filter_histrory_none : fs.filter_histrory;
            if (query_histrory.equals(FindStracture.filter_histrory_none)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_none)).setChecked(true);
            }
            if (query_histrory.equals(FindStracture.filter_histrory_new)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_new)).setChecked(true);
            }
            if (query_histrory.equals(FindStracture.filter_histrory_incomplete)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_incomplete)).setChecked(true);
            }
            if (query_histrory.equals(FindStracture.filter_histrory_complete)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_complete)).setChecked(true);
            }

            String query_star = fs.filter_star == null ? FindStracture.filter_star_none : fs.filter_star;
            if (query_star.equals(FindStracture.filter_star_none)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_star_none)).setChecked(true);
            }
            if (query_star.equals(FindStracture.filter_star_on)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_star_on)).setChecked(true);
            }
            if (query_star.equals(FindStracture.filter_star_off)) {
                ((RadioButton) viewMain.findViewById(R.id.radioButton_filter_star_off)).setChecked(true);
            }
        }
        // This covers both a missing saved search, where the field is still 0, and a missing
        // find_previous.
        if (dateMillis == 0) {
            dateMillis = new Date().getTime();
        }
        Date date = new Date(dateMillis);
        DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(getContext());
        ((TextView) viewMain.findViewById(R.id.textView_date)).setText(dateFormatter.format(date));
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getContext());
        ((TextView) viewMain.findViewById(R.id.textView_time)).setText(timeFormatter.format(date));

        // Each listener receives this fragment so it can update dateMillis and the labels in
        // viewMain.
        viewMain.findViewById(R.id.button_change_date).setOnClickListener(new DatePickerClickListener(this));
        viewMain.findViewById(R.id.button_change_time).setOnClickListener(new TimeButtonListener(this));

        builder.setView(viewMain);

        // キャンセルボタンのイベント
        builder.setNegativeButton
                (
                        getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel also runs sendResult, so the edited fields are saved even
                                // though the caller receives RESULT_CANCELED.
                                sendResult(Activity.RESULT_CANCELED);
                            }
                        }
                )
                .setPositiveButton
                        (
                                getString(R.string.dialog_find),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        sendResult(Activity.RESULT_OK);
                                    }
                                }
                        );

        return builder.create();
        }

        public void sendResult(int resultCode) {
        Intent intent = new Intent();

        // The caller's arguments are echoed back in the result so it can tell which request this
        // answers.
        intent.putExtras(getArguments());

        AppSettings settings = AppSettings.instance;
        FindStracture fs = new FindStracture();
        fs.word = ((EditText) viewMain.findViewById(R.id.editText_word)).getText().toString();
        fs.subfolder = ((CheckBox) viewMain.findViewById(R.id.checkBox_use_subfolder)).isChecked();

        // If no button in a group is checked, the field keeps whatever value a new FindStracture
        // gives it.
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_date_none)).isChecked()) {
            fs.filter_date = FindStracture.filter_date_none;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_date_before)).isChecked()) {
            fs.filter_date = FindStracture.filter_date_before;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_date_after)).isChecked()) {
            fs.filter_date = FindStracture.filter_date_after;
        }
        boolean usePreviousDate = ((CheckBox) viewMain.findViewById(R.id.checkBox_use_prevdate)).isChecked();
        fs.previous_date = usePreviousDate;
        // The picked date is stored even when previous_date is on, so unchecking the box later
        // brings this date back.
        fs.date = dateMillis;
        // Records this search's time as find_previous. The next time the dialog opens with the box
        // checked, it shows this time. Cancel runs no search, so it keeps the recorded time.
        if (usePreviousDate && resultCode == Activity.RESULT_OK) {
            long previous = new Date().getTime();
            try {
                settings.json.put("find_previous", previous);
                settings.dirty = true;
            } catch (JSONException e) {
                settings.dirty = false;
            }
        }

        // Empty text becomes -1, meaning no limit.
        String min = ((EditText) viewMain.findViewById(R.id.editText_size_min)).getText().toString();
        if (min.isEmpty()) {
            fs.size_min = -1;
        } else {
            // For example, "2147483648" is one past the int range and becomes 2147483647.
            fs.size_min = parseSize(min);
        }
        EditText edit = viewMain.findViewById(R.id.editText_size_max);
        String max = edit.getText().toString();
        if (max.isEmpty()) {
            fs.size_max = -1;
        } else {
            fs.size_max = parseSize(max);
        }

        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_none)).isChecked()) {
            fs.filter_histrory = FindStracture.filter_histrory_none;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_new)).isChecked()) {
            fs.filter_histrory = FindStracture.filter_histrory_new;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_incomplete)).isChecked()) {
            fs.filter_histrory = FindStracture.filter_histrory_incomplete;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_complete)).isChecked()) {
            fs.filter_histrory = FindStracture.filter_histrory_complete;
        }

        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_star_none)).isChecked()) {
            fs.filter_star = FindStracture.filter_star_none;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_star_on)).isChecked()) {
            fs.filter_star = FindStracture.filter_star_on;
        }
        if (((RadioButton) viewMain.findViewById(R.id.radioButton_filter_star_off)).isChecked()) {
            fs.filter_star = FindStracture.filter_star_off;
        }

        // The same JSON is saved and returned, so the next dialog opens with exactly what the
        // caller received.
        String json = new com.google.gson.Gson().toJson(fs);
        settings.putString("find_stracture", json);
        settings.save();

        intent.putExtra("find", json);

        // A target fragment is called directly; otherwise createPendingResult routes the intent to
        // the activity's onActivityResult, and a cancelled pending intent is only logged.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        } else {
            PendingIntent pi = getActivity().createPendingResult(
                    getTargetRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                pi.send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The size fields take digits only, so parseInt fails only on a value beyond the int range,
     * which becomes the largest int.
     */
    static int parseSize(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
