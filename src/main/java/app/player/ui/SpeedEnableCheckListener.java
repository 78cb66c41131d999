/*
 * Copies the enable checkbox state into the speed dialog's enabled field, which returnResult later
 * sends along with the speed.
 */
package app.player.ui;

import android.widget.CompoundButton;

// チェックボックスのクリックリスナ
public class SpeedEnableCheckListener
        implements CompoundButton.OnCheckedChangeListener {

    public final SpeedDialogFragment dialog;

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView,
            boolean isChecked) {
        this.dialog.enabled = isChecked;
    }

    public SpeedEnableCheckListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }
}
