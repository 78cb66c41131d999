/*
 * Forwards each click on a CheckBox view to the fragment's setMonauralEnabled, passing the box's
 * new checked state.
 */
package app.player.ui;

import android.view.View;
import android.widget.CheckBox;

public class CheckBoxClickListener implements View.OnClickListener {
    public final OriginalSettingFragment panel;

    public CheckBoxClickListener(OriginalSettingFragment panel) { this.panel = panel; }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        boolean checked = cb.isChecked();
        panel.setMonauralEnabled(checked);
    }
}
