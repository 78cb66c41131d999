/*
 * Dialog for entering a playback speed on an on-screen keypad or with hardware keys, plus a
 * checkbox that enables the speed. The entry is kept as text in numText, edited by the static
 * appendDigit, deleteDigit and appendDecimal helpers that the keypad and key listeners call, and
 * shown by updateDisplay. inputReset is set when the dialog is created, so the first key replaces
 * the prefilled value. On confirm or cancel, returnResult sends the speed, clamped to 0.25–4.00
 * and formatted with two decimals, together with the enabled flag.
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
import android.widget.TextView;

import java.util.Locale;

import jp.gr.java_conf.dbit.cndplayer.R;

public class SpeedDialogFragment
        extends androidx.fragment.app.DialogFragment {

    /**
     * The raw entered text, which may be partial while typing, such as 1.
     */
    public String numText = "0";
    public boolean enabled = false;
    /**
     * While true, the next digit or decimal point starts a fresh entry instead of editing the
     * value shown.
     */
    public boolean inputReset = false;
    public View dialogView;

    /**
     * Appends one digit, allowing at most one digit before the decimal point and two after it.
     */
    public static void appendDigit(
            SpeedDialogFragment dialog,
            int digitValue) {

        // A fresh entry, or the placeholder 0, is cleared so the digit replaces it: with 0 shown,
        // pressing 3 gives 3.
        if (dialog.inputReset || dialog.numText.equals("0")) {
            dialog.numText = "";
            dialog.inputReset = false;
        }

        int dotPos = dialog.numText.indexOf(".");
        // With a decimal point in 1.25, the dot is at 1 and the length 4 exceeds 3, so a third
        // fraction digit is dropped.
        if (dotPos > 0) {
            // at most two digits after the decimal point
            if (dialog.numText.length() > dotPos + 2) {
                return;
            }

        } else if (dialog.numText.length() > 0) {
            // Without a decimal point the single integer digit is replaced: pressing 1 then 2
            // gives 2, not 12, so the integer part never grows past one digit.
            dialog.numText = "";
        }

        dialog.numText += String.valueOf(digitValue);
        dialog.updateDisplay();
    }

    /**
     * Removes the last character, and a one-character entry falls back to 0. Clearing inputReset
     * keeps the prefilled value open to further editing.
     */
    public static void deleteDigit(
            SpeedDialogFragment dialog) {
        dialog.inputReset = false;
        dialog.numText = dialog.numText.length() < 2
                ? "0"
                : dialog.numText.substring(0, dialog.numText.length() - 1);
        dialog.updateDisplay();
    }

    public static void appendDecimal(
            SpeedDialogFragment dialog) {
        // After a reset the entry restarts as 0, so pressing the point first gives 0.; a second
        // point is ignored.
        if (dialog.inputReset) {
            dialog.numText = "0";
            dialog.inputReset = false;
        }
        if (!dialog.numText.contains(".")) {
            dialog.numText += ".";
            dialog.updateDisplay();
        }
    }

    @Override
    public Dialog onCreateDialog(
            Bundle savedInstanceState) {

        // This marks the prefilled value as replaceable by the first key pressed.
        this.inputReset = true;

        Bundle args = this.getArguments();
        if (args != null) {
            // The incoming num is normalised through formatSpeed: 1.5 shows as 1.50, an
            // out-of-range 10 shows as 4.00, and a missing or unparsable value shows as 0.
            this.numText = args.getString("num");
            this.numText = this.formatSpeed();
            this.enabled = args.getBoolean("enable");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        this.dialogView = View.inflate(
                getActivity(),
                R.layout.dialog_speed,
                null);

        CheckBox enableCheckBox = this.dialogView
                .findViewById(R.id.checkBox_enable);
        enableCheckBox.setChecked(this.enabled);
        enableCheckBox.setOnCheckedChangeListener(
                new SpeedEnableCheckListener(this));

        // dialogView must already be inflated here, because updateDisplay looks up its text view
        // inside it.
        this.updateDisplay();

        this.dialogView.findViewById(R.id.button_num_reset).setOnClickListener(
                new SpeedClearClickListener(this));
        this.dialogView.findViewById(R.id.button_0).setOnClickListener(
                new SpeedDigitZeroClickListener(this));
        this.dialogView.findViewById(R.id.button_1).setOnClickListener(
                new SpeedDigitOneClickListener(this));
        this.dialogView.findViewById(R.id.button_2).setOnClickListener(
                new SpeedDigitTwoClickListener(this));
        this.dialogView.findViewById(R.id.button_3).setOnClickListener(
                new SpeedDigitThreeClickListener(this));
        this.dialogView.findViewById(R.id.button_4).setOnClickListener(
                new SpeedDigitFourClickListener(this));
        this.dialogView.findViewById(R.id.button_5).setOnClickListener(
                new SpeedDigitFiveClickListener(this));
        this.dialogView.findViewById(R.id.button_6).setOnClickListener(
                new SpeedDigitSixClickListener(this));
        this.dialogView.findViewById(R.id.button_7).setOnClickListener(
                new SpeedDigitSevenClickListener(this));
        this.dialogView.findViewById(R.id.button_8).setOnClickListener(
                new SpeedDigitEightClickListener(this));
        this.dialogView.findViewById(R.id.button_9).setOnClickListener(
                new SpeedDigitNineClickListener(this));
        this.dialogView.findViewById(R.id.button_del).setOnClickListener(
                new SpeedDeleteClickListener(this));
        this.dialogView.findViewById(R.id.button_comma).setOnClickListener(
                new SpeedDecimalClickListener(this));

        // Needed so the view receives hardware keys for SpeedKeyListener.
        this.dialogView.setFocusableInTouchMode(true);
        this.dialogView.setOnKeyListener(
                new SpeedKeyListener(this));

        builder
                .setView(this.dialogView)
                .setNegativeButton(
                        getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Cancel still sends the intent with the speed and the flag; only
                                // the result code differs.
                                returnResult(Activity.RESULT_CANCELED);
                            }
                        })
                .setPositiveButton(
                        getString(R.string.dialog_regist),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                returnResult(Activity.RESULT_OK);
                            }
                        });
        return builder.create();
    }

    /**
     * Sends the clamped speed and the enabled flag; when getTargetFragment() is null the result goes
     * through a one-shot PendingIntent instead.
     */
    public void returnResult(
            int resultCode) {

        Intent intent = new Intent();
        intent.putExtra("num", this.formatSpeed());
        intent.putExtra("enable", this.enabled);

        if (this.getTargetFragment() != null) {
            this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), resultCode, intent);

        } else {
            // createPendingResult delivers the intent to the host activity's onActivityResult
            // under the same request code.
            PendingIntent pendingResult = getActivity().createPendingResult(
                    this.getTargetRequestCode(),
                    intent,
                    PendingIntent.FLAG_ONE_SHOT);
            try {
                pendingResult.send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                // If the PendingIntent has been cancelled, only the stack trace is printed and no
                // result is delivered.
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps the parsed text to the range 0.25–4.00 and formats it with two decimals in Locale.US,
     * so the separator is always a dot. For example, 0.1 gives 0.25 and 1.5 gives 1.50. Text that
     * does not parse returns the unclamped 0.
     */
    public final String formatSpeed() {
        String result = "0";
        try {
            float speed = Float.parseFloat(this.numText);
            if (speed < 0.25f) {
                speed = 0.25f;
            }
            if (speed > 4.00f) {
                speed = 4.00f;
            }
            result = String.format(
                    Locale.US,
                    "%.02f",
                    speed);

        } catch (Exception ignore) {
            // NOP
        }
        return result;
    }

    /**
     * Shows the raw numText rather than the formatted speed, so partial entries such as 1. stay
     * visible.
     */
    public final void updateDisplay() {
        ((TextView) this.dialogView.findViewById(R.id.textView_num)).setText(this.numText);
    }
}
