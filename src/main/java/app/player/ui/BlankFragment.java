package app.player.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Shows only the fragment_blank layout. The other lifecycle overrides just delegate to the
 * superclass.
 */
public class BlankFragment extends DeleteFragment
{
	@Override
	public void L(Bundle b)
	{
		D = true;
	}

	@Override
	public View U(
		LayoutInflater aLayoutInflater,
		ViewGroup aContainer,
		Bundle aSavedInstanceState)
	{
		if (I() == false)
			return null;

		View v_base;
		// attachToRoot is false because the fragment's container adds the returned view itself.
		v_base =
			aLayoutInflater.inflate(
				R.layout.fragment_blank,
				aContainer,
				false);
		return v_base;
	}

	@Override
	public void V()
	{
		super.V();
	}

	@Override
	public void c0()
	{
		super.c0();
	}

	@Override
	public void g0()
	{
		super.g0();
	}

}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
