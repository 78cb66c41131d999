/*
 * Fragment that shows only the fragment_blank layout; every lifecycle override just forwards to
 * the DocumentPickerFragment base.
 */
package app.player.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gr.java_conf.dbit.cndplayer.R;

public class BlankFragment extends DocumentPickerFragment
{
	@Override
	public void onActivityCreated(Bundle b)
	{
		super.onActivityCreated(b);
	}

	@Override
	public View onCreateView(
		LayoutInflater aLayoutInflater,
		ViewGroup aContainer,
		Bundle aSavedInstanceState)
	{
		// A fragment that is not attached returns no view.
		if (isAdded() == false)
			return null;

		View v_base;
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		v_base =
			aLayoutInflater.inflate(
				R.layout.fragment_blank,
				aContainer,
				false);
		return v_base;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
