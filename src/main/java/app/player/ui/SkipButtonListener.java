/*
 * Handles a skip button whose tag is its index into the MediaTypes skip tables. It reads the
 * stored step from AppSettings under that index's key plus _NUM, falling back to the default
 * seconds, and sends the signed skip to the controller.
 */
package app.player.ui;

import android.view.View;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;

public class SkipButtonListener
        implements View.OnClickListener {

    public final FragmentController controller;

    @Override
    public void onClick(
            View v) {

        int index = (Integer) v.getTag();

        String prefKey = MediaTypes.skipPrefKeys[index];

        int skipNum = AppSettings.instance.getInt(
                prefKey + "_NUM",
                MediaTypes.skipSeconds[index]);

        // For example, index 0 with no stored value sends -600.
        this.controller.sendSkip(MediaTypes.skipSigns[index] * skipNum);
    }

    public SkipButtonListener(FragmentController controller) {
        this.controller = controller;
    }
}
