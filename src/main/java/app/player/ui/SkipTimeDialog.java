/*
 * Numeric-keypad dialog for entering a skip time in one of three modes: hhh:mm:ss digits (timeType
 * 0), minutes (1) or seconds (2). restoreArguments seeds the state from the "type", "num" (in
 * seconds) and "enable" arguments. onCreateDialog runs it before setupButtons so the radio group,
 * display and check box start from those values. Digit buttons and hardware keys feed
 * appendNumKey, which shifts digits into value and redraws. A mode switch converts the value
 * through seconds so the time is kept, and every exit path reports seconds, mode and flag through
 * sendResult.
 */
package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * The state fields are public and are changed directly by the listeners built in setupButtons and
 * by the static appendNumKey.
 */
public class SkipTimeDialog extends DialogFragment
    {
    /** 入力値 ([hhh:mm:ss]または[min]または[sec]) */
    public int value = 0;

    /** ダイアログ表示する編集対象の値のモード(時間,分,秒) */
    public int timeType = 0;

    /** 有効/無効チェックボックスの値 */
    public boolean enabled = true;

    /** ラジオボタンの種類が変更された後の最初の1回目の数値キー入力のときはtrue */
    public boolean newInput = false;

    /** ダイアログのView */
    public View dialogView;

    /** ボタンIDのリスト */
    public int[] buttonIds =
        {
        R.id.button_num_reset,
        R.id.button_00, R.id.button_0,
        R.id.button_1, R.id.button_2, R.id.button_3,
        R.id.button_4, R.id.button_5, R.id.button_6,
        R.id.button_7, R.id.button_8, R.id.button_9,
        R.id.button_del, R.id.radioButton2, R.id.radioButton3,
        };

    /**
     * Shifts one digit into value from the right and drops the leading digit beyond the mode's
     * width. Modes 0 and 2 keep seven digits and mode 1 keeps five. Example in mode 1 with value
     * 12345 and key 6: 123450 % 100000 is 23450, and adding 6 gives 23456.
     */
    public static void appendNumKey(SkipTimeDialog dialog, int key)
        {
        // newInput is set by restoreArguments and by a mode switch, so the first digit typed after
        // either one replaces the shown value instead of extending it.
        if (dialog.newInput) {
            dialog.value = 0;
            dialog.newInput = false;
            }
        dialog.value *= 10;
        switch (dialog.timeType) {
            case 0:
                dialog.value %= 10000000;
                break;      // hhhmmss
            case 1:
                dialog.value %= 100000;
                break;      // mmmss
            case 2:
                dialog.value %= 10000000;
                break;      // ssssssss
            }
        // key is always a single digit 0 to 9, because only the digit buttons and the digit key
        // ranges call this method.
        dialog.value += key;
        dialog.updateDisplay();
        }

    /**
     * Sends the value converted to seconds under "num", the mode under "type" and the flag under
     * "enable". When getTargetFragment() returns null, the same intent goes through a one-shot
     * PendingIntent created from getActivity() with getTargetRequestCode().
     */
    public void sendResult(int returnCode) { 
        // The num extra is in seconds whatever the mode, so the receiver must not reinterpret it
        // using the type extra.
        Intent intent = new Intent();
        intent.putExtra("num", computeSeconds());
        intent.putExtra("type", timeType);
        intent.putExtra("enable", enabled);
                
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), returnCode, intent);
            } else {
            // This branch needs getActivity() to be non-null. The target request code also serves
            // as the PendingIntent's request code.
            PendingIntent pendingResult = getActivity().createPendingResult(getTargetRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                // If the PendingIntent was cancelled, only the stack trace is printed and no
                // result reaches the receiver.
                pendingResult.send(returnCode);
                } catch (PendingIntent.CanceledException e) { e.printStackTrace(); }
            }
        }

    /**
     * Resets newInput and the mode before reading the arguments. Without arguments the dialog
     * opens in mode 0, with value and enabled left as they were. A missing key reads as 0 or
     * false.
     */
    public void restoreArguments() {
        newInput = true;
        timeType = 0;
        Bundle args = getArguments();

        if (args == null)
            return;

        // オプション引数の設定
        timeType = args.getInt("type");
        setValueFromSeconds(args.getInt("num"));
        enabled = args.getBoolean("enable");
        }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are restored first so that setupButtons sees the initial mode, value and flag.
        restoreArguments();
                
        // ダイアログビルダーの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // レイアウトデザインのインフレート
        dialogView = View.inflate(getActivity(), R.layout.dialog_skip, null);

        // イベントの設定
        setupButtons();

        //ダイアログ生成
        builder.setView(dialogView)
            // キャンセルボタン
            .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel still sends the current seconds, mode and flag; only RESULT_CANCELED
                    // tells the receiver to ignore them.
                    sendResult(Activity.RESULT_CANCELED);
                    }                  
                })
            // 決定ボタン
            .setPositiveButton(getString(R.string.dialog_regist), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The check box is read just before the result is sent, here and on the Enter key.
                    CheckBox cbox = dialogView.findViewById(R.id.checkBox_enable);
                    enabled = cbox.isChecked();
                    sendResult(Activity.RESULT_OK);
                    }
                });
                
        return builder.create();
        }

    /**
     * Mode 0 prints value as seven digits grouped 3:2:2 with leading zeros. For example, 123456
     * becomes 012:34:56. Other modes print the plain number. dialogView must already be inflated.
     */
    public final void updateDisplay() {
        StringBuilder sb = new StringBuilder();

        // スキップ時間(時分秒)のとき
        if (timeType == 0) {
            // マイナス時
            int num = value;
            // A negative value is formatted by its magnitude, with the sign placed in front.
            boolean isMinus = num < 0;
            if (isMinus) {
                sb = new StringBuilder("-");
                num *= -1;
                }
			
            // 時間編集画面
            int f = 1000000;
            // f steps down from 10^6 to 1 across the three loops, taking one digit per step: three
            // for hours, two for minutes and two for seconds.
            for (int i=0; i<3; i++) {
                sb.append(num / f);
                num %= f;
                f /= 10;
                }
            sb.append(":");
            for (int i=0; i<2; i++) {
                sb.append(num / f);
                num %= f;
                f /= 10;
                }
            sb.append(":");
            for (int i=0; i<2; i++) {
                sb.append(num / f);
                num %= f;
                f /= 10;
                }
        } else {
            // 分または秒のとき
            sb = new StringBuilder("" + value);
            }

        TextView tv;
        tv = dialogView.findViewById(R.id.textView_num);
        tv.setText(sb.toString());
        }

    /** モードに応じて秒に変換 */
    public final int computeSeconds() {
        // The last two digits are seconds, the two before them are minutes, and the rest are
        // hours.
        if (timeType == 0) {
            // 時分秒 --> 秒
            int num = value;
            int h_value = num / 10000;
            num %= 10000;
            int m_value = num / 100;
            int s_value = num % 100;

            // Each part is capped rather than carried into the next one. For example, 9999
            // (00:99:99) gives 59*60+59 = 3599 seconds, not 6039.
            if (m_value > 59)
                m_value = 59;
            if (s_value > 59)
                s_value = 59;
            if (h_value > 999)
                h_value = 999;
            return h_value * 60 * 60 + m_value * 60 + s_value;
            } else if (timeType == 1) {
            // 分 --> 秒
            return value * 60;
            } else if (timeType == 2) {
            // 秒
            return value;
            }
        // Any timeType other than 0, 1 or 2 yields 0 seconds.
        return 0;
        }

    /** 秒をモードに応じて設定 */
    public final void setValueFromSeconds(int seconds) {
        // Reverses computeSeconds for values within its caps. For example, 3725 seconds becomes 1
        // h 2 min 5 s, stored as 10205. Mode 1 truncates to whole minutes, so 90 seconds becomes
        // 1. An unknown mode leaves value unchanged.
        if (timeType == 0) {
            // 秒 --> 時分秒
            int h_value = seconds / 3600;
            seconds %= 3600;
            int m_value = seconds / 60;
            seconds %= 60;
            int s_value = seconds;

            value = h_value * 10000 + m_value * 100 + s_value;
            } else if (timeType == 1) {
            // 秒 --> 分
            value = seconds / 60;
            } else if (timeType == 2) {
            // 秒
            value = seconds;
            }
        }

    /**
     * Draws the starting value and wires the keypad, radio group, check box and hardware keys. It
     * must run after dialogView is inflated and after restoreArguments, because it reads timeType
     * and enabled.
     */
    public void setupButtons() {
        updateDisplay();

        // ボタンのクリックイベントの設定
        dialogView.findViewById(R.id.button_num_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also cancels newInput, so the next digit starts from the cleared zero.
                newInput = false;
                value = 0;
                updateDisplay();
                }
            });
        dialogView.findViewById(R.id.button_00).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The double-zero button is two single zero digits, each limited to the mode's
                // width.
                appendNumKey(SkipTimeDialog.this, 0);
                appendNumKey(SkipTimeDialog.this, 0);
                }
            });

        dialogView.findViewById(R.id.button_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 0);
                }
            });

        dialogView.findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 1);
                }
            });

        dialogView.findViewById(R.id.button_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 2);
                }
            });

        dialogView.findViewById(R.id.button_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 3);
                }
            });

        dialogView.findViewById(R.id.button_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 4);
                }
            });

        dialogView.findViewById(R.id.button_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 5);
                }
            });

        dialogView.findViewById(R.id.button_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 6);
                }
            });

        dialogView.findViewById(R.id.button_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 7);
                }
            });

        dialogView.findViewById(R.id.button_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 8);
                }
            });

        dialogView.findViewById(R.id.button_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendNumKey(SkipTimeDialog.this, 9);
                }
            });

        dialogView.findViewById(R.id.button_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete drops the last digit by integer division, so 12345 becomes 1234. Clearing
                // newInput makes the next digit extend the shortened value instead of replacing
                // it.
                newInput = false;
                value /= 10;
                updateDisplay();
                }
            });

        // The index of each id is its timeType: 0 for hours:minutes:seconds, 1 for minutes, 2 for
        // seconds.
        int[] radioIds =
            {
            R.id.radioButton1, R.id.radioButton2, R.id.radioButton3,
            };
        RadioGroup rgroup = dialogView.findViewById(R.id.radiogroup);
        // check() is called before the listener is attached, so the initial selection does not
        // trigger a conversion.
        rgroup.check(radioIds[timeType]);
        rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id not in radioIds changes nothing.
                for (int i=0; i<radioIds.length; i++) {
                    if (checkedId == radioIds[i]) {
                        // After a mode switch, the next digit starts a fresh number.
                        newInput = true;
                        int sec = computeSeconds();     // 変更前のモードで秒に変換してから切り替える
                        timeType = i;
                        // Converting through seconds keeps the time, truncated to whole minutes in
                        // mode 1. For example, 01:30 in mode 0 (value 130) is 90 seconds, which
                        // mode 1 shows as 1.
                        setValueFromSeconds(sec);
                        updateDisplay();
                        return;
                        }
                    }
                }
            });

        CheckBox cbox = dialogView.findViewById(R.id.checkBox_enable);
        // The check box starts from enabled. Its state is read back only on OK or Enter, so cancel
        // paths send enabled unchanged.
        cbox.setChecked(enabled);

        // キーボードボタンの操作
        dialogView.setFocusableInTouchMode(true);
        // The view is made focusable in touch mode so that it receives hardware key events.
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up events are handled; key-down returns false and passes on.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                    }
                // KEYCODE_0 to KEYCODE_9 and KEYCODE_NUMPAD_0 to KEYCODE_NUMPAD_9 are both in digit
                // order. Subtracting the first code therefore gives the digit.
                if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
                    appendNumKey(SkipTimeDialog.this, keyCode - KeyEvent.KEYCODE_0);
                    return true;
                } else if (KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                    appendNumKey(SkipTimeDialog.this, keyCode - KeyEvent.KEYCODE_NUMPAD_0);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is treated the same as Delete and removes the last digit. Both this
                    // branch and Clear fall through to the redraw below.
                    newInput = false;
                    value /= 10;
                } else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
                    newInput = false;
                    value = 0;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    enabled = ((CheckBox) dialogView.findViewById(R.id.checkBox_enable)).isChecked();
                    sendResult(Activity.RESULT_OK);
                    // dismiss() is called explicitly because a key press, unlike the dialog's
                    // buttons, does not close the AlertDialog on its own.
                    dismiss();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    // Escape reports RESULT_CANCELED with the current values, then closes the
                    // dialog.
                    sendResult(Activity.RESULT_CANCELED);
                    dismiss();
                    return true;
                } else {
                    // Other keys return false so that the dialog can still handle them.
                    return false;
                    }
                // Only the Delete, Back and Clear branches reach this redraw; the other branches
                // return earlier.
                updateDisplay();
                return true;
                }
            });
        }
    }
