/*
 * Radio-group listener of the auto-skip dialog: the checked id's position in ids becomes the
 * dialog's type, and the current total seconds are set again under that type; an id not in ids
 * changes nothing.
 */
package app.player.ui;

import android.widget.RadioGroup;

public class AutoSkipTypeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final AutoSkipDialogFragment dialog;
    public final int[] ids;

    public AutoSkipTypeCheckedListener(AutoSkipDialogFragment dialog, int[] ids) {
        this.dialog = dialog;
        this.ids = ids;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for(int type = 0; type < ids.length; type++) {
            if(checkedId == ids[type]) {
                dialog.reset = true;
                // Seconds are read before type is assigned, so the conversion starts from the
                // number as the old type gives it.
                int sec = dialog.getTotalSeconds();
                dialog.type = type;
                dialog.setFromSeconds(sec);
                dialog.updateNumberText();
                return;
            }
        }
    }
}
