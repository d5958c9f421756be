/*
 * Shows the terms-of-use layout and reports back to the caller. The result is preset to cancelled
 * with a copy of the incoming extras, and ticking the box replaces it with OK and the same extras,
 * then closes the screen.
 */
package com.obbefen.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obbefen.R;

/**
 * Shows the terms of use. Ticking the box agrees (RESULT_OK); leaving does not. Either way the
 * account fields it was given go back.
 */
public class TermOfUseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bb_is_term_of_use_screen);
		// Setting the cancelled result up front means back-press or any other exit still hands the
		// caller's account fields back.
		setResult(RESULT_CANCELED, new Intent().putExtras(getIntent()));
		CheckBox agree = (CheckBox) findViewById(R.id.check_agreetheTerm);
		agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unticking does nothing, so only a tick ends the screen.
				if (isChecked)
				{
					setResult(RESULT_OK, new Intent().putExtras(getIntent()));
					finish();
				}
			}
		});
	}
}
