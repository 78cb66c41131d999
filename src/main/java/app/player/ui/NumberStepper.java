package app.player.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

/**
 * A number field with four step buttons: -10 steps, -1 step, +1 step and +10 steps (with a step
 * of 0.1 these are -1.0, -0.1, +0.1 and +1.0). The value is kept between min and max; typing in
 * the field updates it as well.
 */
public class NumberStepper {
    public float value;
    public final float min;
    public final float max;
    public final float step;
    public final EditText editText;

    public NumberStepper(View root, int editId, int m10Id, int m01Id, int p01Id, int p10Id,
                         float min, float max, float step, float initial) {
        this.min = min;
        this.max = max;
        this.step = step;
        this.value = clamp(initial);
        editText = root.findViewById(editId);
        showValue();
        root.findViewById(m10Id).setOnClickListener(new StepClickListener(-10));
        root.findViewById(m01Id).setOnClickListener(new StepClickListener(-1));
        root.findViewById(p01Id).setOnClickListener(new StepClickListener(1));
        root.findViewById(p10Id).setOnClickListener(new StepClickListener(10));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    value = clamp(Float.parseFloat(s.toString()));
                } catch (NumberFormatException ignored) {
                    // keeps the last valid value while the text is incomplete
                }
            }
        });
    }

    /** Rounds to a whole number of steps and keeps the result within min..max. */
    public final float clamp(float v) {
        v = Math.round(v / step) / (1f / step);
        if (v < min) v = min;
        if (v > max) v = max;
        return v;
    }

    public final void showValue() {
        editText.setText(String.format(Locale.US, "%.1f", value));
    }

    public class StepClickListener implements View.OnClickListener {
        public final int steps;

        public StepClickListener(int steps) {
            this.steps = steps;
        }

        @Override
        public void onClick(View v) {
            value = clamp(value + steps * step);
            showValue();
        }
    }
}
