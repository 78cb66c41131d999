package app.player.ui;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {

    public final SleepCustomDialog target;
    public ClickDelegate(SleepCustomDialog source) {
        this.target=source;
    }

    @Override
    public final void onClick(View view) {
        // Appends 0 whichever view was clicked.
        this.target.appendDigit(0);
    }

}
