package com.obbefen;

import android.app.Activity;
import android.os.Bundle;

/** Opens its screen; the issue of its job fills it in. */
public class VoxActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vox_main);
	}
}
