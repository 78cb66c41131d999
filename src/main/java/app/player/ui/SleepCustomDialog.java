/*
 * Numeric-keypad dialog for entering a custom sleep time. onCreateDialog sets the mode to minutes
 * (1), then turns the "num" argument from minutes into seconds and back into value for that mode.
 * Keypad buttons, the key listener and both dialog buttons are separate listener objects that
 * receive this dialog and call back into it. Digits shift into value through appendDigit.
 * sendResult converts value to seconds by mode and returns whole minutes under "num".
 */
package app.player.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import jp.gr.java_conf.dbit.cndplayer.R;

public class SleepCustomDialog extends DialogFragment
    {
    /** 入力値 ([hhh:mm:ss]または[min]または[sec]) */
    public int value = 0;

    /** ダイアログ表示する編集対象の値のモード(時間,分,秒) */
    public int timeType = 1;

    /** ラジオボタンの種類が変更された後の最初の1回目の数値キー入力のときはtrue */
    public boolean newInput = false;

    /** ダイアログのView */
    public View dialogView;

    /**
     * 画面の初期化
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every creation restarts in minutes mode with newInput set, so the first typed digit
        // replaces the value taken from the argument.
        newInput = true;
        timeType = 1;

        // オプション引数の設定
        Bundle args = getArguments();
        // Without arguments, value keeps whatever it held before.
        if (args != null) {
            // 分 --> 秒
            int sec = args.getInt("num") * 60;
            // With timeType set to 1 just above, the minutes branch runs. For example, a num of 45
            // becomes 2700 seconds and then 45 again.
            if (timeType == 0) {
                // 秒 --> 時分秒
                int h_value = sec / 3600;
                sec %= 3600;
                int m_value = sec / 60;
                sec %= 60;
                int s_value = sec;

                value = h_value * 10000 + m_value * 100 + s_value;
                } else if (timeType == 1) {
                // 秒 --> 分
                value = sec / 60;
                } else if (timeType == 2) {
                // 秒
                value = sec;
                }
            }

        // ダイアログビルダーの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // レイアウトデザインのインフレート
        dialogView = View.inflate(getActivity(), R.layout.dialog_sleep_custom, null);
        // The display is drawn immediately after inflation, because updateDisplay looks up its
        // text view inside dialogView.
        updateDisplay();

        // ボタンのクリックイベントの設定
        dialogView.findViewById(R.id.button_num_reset).setOnClickListener(new SleepClearClickListener(this));
        // Each keypad listener is given this dialog as its owner, so the listeners share its
        // value, newInput and mode.
        dialogView.findViewById(R.id.button_00).setOnClickListener(new SleepDoubleZeroClickListener(this));
        dialogView.findViewById(R.id.button_0).setOnClickListener(new SleepDigitZeroClickListener(this));
        dialogView.findViewById(R.id.button_1).setOnClickListener(new SleepDigitOneClickListener(this));
        dialogView.findViewById(R.id.button_2).setOnClickListener(new SleepDigitTwoClickListener(this));
        dialogView.findViewById(R.id.button_3).setOnClickListener(new SleepDigitThreeClickListener(this));
        dialogView.findViewById(R.id.button_4).setOnClickListener(new SleepDigitFourClickListener(this));
        dialogView.findViewById(R.id.button_5).setOnClickListener(new SleepDigitFiveClickListener(this));
        dialogView.findViewById(R.id.button_6).setOnClickListener(new SleepDigitSixClickListener(this));
        dialogView.findViewById(R.id.button_7).setOnClickListener(new SleepDigitSevenClickListener(this));
        dialogView.findViewById(R.id.button_8).setOnClickListener(new SleepDigitEightClickListener(this));
        dialogView.findViewById(R.id.button_9).setOnClickListener(new SleepDigitNineClickListener(this));
        dialogView.findViewById(R.id.button_del).setOnClickListener(new SleepDeleteClickListener(this));

        // キーボードボタンの操作
        dialogView.setFocusableInTouchMode(true);
        // The view must be focusable in touch mode, set just above, for this key listener to
        // receive hardware keys.
        dialogView.setOnKeyListener(new SleepKeyListener(this));
        builder.setView(dialogView)
            // キャンセルボタン
            .setNegativeButton(getString(R.string.dialog_cancel), new SleepCancelListener(this))
            // 決定ボタン
            .setPositiveButton(getString(R.string.dialog_regist), new SleepConfirmListener(this));

        return builder.create();
        }

    /**
     * Converts value to seconds by mode, capping mode 0 parts at 59, 59 and 999, then sends whole
     * minutes, so leftover seconds are dropped. For example, 00:01:30 (value 130) gives 90 seconds
     * and a num of 1.
     */
    public void sendResult(int returnCode) {
        // モードに応じて秒に変換
        int num = 0;
        if (timeType == 0) {
            // 時分秒 --> 秒
            num = value;
            int h_value = num / 10000;
            num %= 10000;
            int m_value = num / 100;
            int s_value = num % 100;
            if (m_value > 59) m_value = 59;
            if (s_value > 59) s_value = 59;
            if (h_value > 999) h_value = 999;
            num = h_value * 60 * 60 + m_value * 60 + s_value;
            } else if (timeType == 1) {
            // 分 --> 秒
            num = value * 60;
            } else if (timeType == 2) {
            // 秒
            num = value;
            }

        // Only num is sent. No mode or flag travels with the result, unlike the skip-time dialog.
        Intent intent = new Intent();
        // 秒 --> 分
        intent.putExtra("num", num / 60);

        // When getTargetFragment() returns null, the intent goes through a one-shot PendingIntent
        // created from getActivity() instead.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), returnCode, intent);
            } else {
            PendingIntent pendingResult = getActivity().createPendingResult(getTargetRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                // If the PendingIntent was cancelled, only the stack trace is printed.
                pendingResult.send(returnCode);
                } catch (PendingIntent.CanceledException e) { e.printStackTrace(); }
            }
        }

    /**
     * Shifts one digit in from the right, keeping seven digits in modes 0 and 2 and five in mode
     * 1. For example, in mode 1, typing 6 into 12345 gives 23456. The first digit after newInput
     * starts from zero.
     */
    public final void appendDigit(int key) {
        if (newInput) {
            value = 0;
            newInput = false;
            }
        value *= 10;
        switch (timeType) {
            case 0:
                value %= 10000000;
                break;      // hhhmmss
            case 1:
                value %= 100000;
                break;      // mmmss
            case 2:
                value %= 10000000;
                break;      // ssssssss
            }
        value += key;
        updateDisplay();
        }

    /**
     * Mode 0 shows seven digits as hhh:mm:ss with leading zeros, and a negative value is shown by
     * its magnitude after a minus sign. The minutes and seconds modes show the bare number.
     */
    public final void updateDisplay() {
        StringBuilder sb = new StringBuilder();

        // 時分秒のとき
        if (timeType == 0) {
            // マイナス時
            int num = value;
            boolean isMinus = num < 0;
            if (isMinus) {
                sb = new StringBuilder("-");
                num *= -1;
                }
			
            // 時間編集画面
            int f = 1000000;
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
        // dialogView must already be inflated, which onCreateDialog ensures before its first call.
        tv = dialogView.findViewById(R.id.textView_num);
        tv.setText(sb.toString());
        }
    }
