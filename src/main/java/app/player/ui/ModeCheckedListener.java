package app.player.ui;

import android.widget.RadioGroup;

public class ModeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final AutoSkipDialogFragment owner;
    public final int[] ids;

    public ModeCheckedListener(AutoSkipDialogFragment owner, int[] ids) {
        this.owner = owner;
        this.ids = ids;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checked ids not in ids are ignored.
        for(int t = 0; t < ids.length; t++) {
            if(checkedId == ids[t]) {
                AutoSkipDialogFragment frag = owner;
                frag.reset = true;
                // Total seconds are read before the type changes and written back after, so the
                // duration survives the change of unit.
                int sec = frag.getTotalSeconds();
                frag.type = t;
                frag.setFromSeconds(sec);
                frag.updateNumberText();
                return;
            }
        }
    }
}
