package app.player.ui;

import android.view.View;

    /**
     * Each click passes the fixed value 4 to appendDigit for the owner dialog.
     */
    public class ShowDialogClickListener implements View.OnClickListener {

        public final SpeedDialogFragment owner;

        public ShowDialogClickListener(SpeedDialogFragment dialogFragment) {
            this.owner = dialogFragment;
        }

        @Override
        public void onClick(View v) {
            SpeedDialogFragment.appendDigit(this.owner, 4);
        }
}
