package app.player.ui;

import jp.gr.java_conf.dbit.cndplayer.MainActivity;

public class MainPagerAdapter extends b.m.a.q {

    public final MainActivity activity;

    @Override
    public int c() {
        // One page for each entry in the activity's tabIds.
        return this.activity.tabIds.size();
    }

    public MainPagerAdapter(MainActivity activity, b.m.a.j fm, int behavior) {
        super(fm, behavior);
        this.activity = activity;
    }
}
