package app.player.ui;

import androidx.fragment.app.Fragment;

import jp.gr.java_conf.dbit.cndplayer.MainActivity;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    public final MainActivity activity;

    @Override
    public int getCount() {
        // One page for each entry in the activity's tabIds.
        return this.activity.tabIds.size();
    }

    /**
     * The position is mapped through tabIds to a tab id (MainActivity.BROWSER_ID..VIDEO_ID), so in
     * landscape, where the browser sits in the left pane, position 0 is the playlist.
     */
    @Override
    public Fragment getItem(int position) {
        switch (this.activity.tabIds.get(position)) {
            case 0:
                return new BrowserFragment();
            case 1:
                return new PlaylistFragment();
            case 2:
                return new CueListFragment();
            case 3:
                return new EqualizerFragment();
            default:
                return new VideoFragment();
        }
    }

    public MainPagerAdapter(MainActivity activity, androidx.fragment.app.FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.activity = activity;
    }
}
