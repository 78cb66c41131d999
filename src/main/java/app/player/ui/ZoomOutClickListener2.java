package app.player.ui;

import android.view.View;

public class ZoomOutClickListener2 implements View.OnClickListener {
    public final AutoSkipDialogFragment owner;

    public ZoomOutClickListener2(AutoSkipDialogFragment owner) { this.owner = owner; }

    @Override
    public void onClick(View v) {
        owner.reset = false;
        // Divides by ten to drop the last digit; with integers, 45 becomes 4.
        owner.number = owner.number / 10;
        owner.updateNumberText();
    }
}
