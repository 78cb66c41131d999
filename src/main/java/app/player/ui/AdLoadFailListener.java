package app.player.ui;

import android.content.Context;
import android.widget.Toast;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Listener for the ad load result; a failure shows a toast and re-enables the reward button.
 */
public class AdLoadFailListener extends c.c.a.a.a.e0.b_2 {
  @Override
  public void a(c.c.a.a.a.m error) {
    // With no context nothing is shown and the reward button is left as it was.
    Context context = owner.m();
    if (context == null) {
      // context is not available
      return;
    }

    Toast.makeText(context, owner.A().getString(R.string.string_text_ad_load_failed), Toast.LENGTH_SHORT).show();

    owner.setRewardButtonEnabled(true);
  }

  @Override
  public void b(Object loadable) {
    final c.c.a.a.a.e0.a_2 loader = (c.c.a.a.a.e0.a_2) loadable;
    final b.m.a.e_2 activity = owner.f();
    // Without an activity the loaded object is dropped and never shown.
    if (activity != null) {
      loader.a(owner.adListener);
      loader.b(activity, new AdShowListener(this));
    }
  }


  public AdLoadFailListener(RewardAdDialog f) {
    owner = f;
  }

  public final RewardAdDialog owner;
}
