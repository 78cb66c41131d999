/*
 * Orders cues by ascending msec; Integer.compare avoids subtraction overflow, and a non-Cue
 * argument throws ClassCastException.
 */
package app.player.ui;

import java.util.Comparator;

public final class CueComparator implements Comparator {

    @Override
    public int compare(Object arg0, Object arg1) {
        CueListFragment.Cue cue1 = (CueListFragment.Cue) arg0;
        CueListFragment.Cue cue2 = (CueListFragment.Cue) arg1;
        return Integer.compare(cue1.msec, cue2.msec);
    }
}
