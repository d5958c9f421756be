package com.obbefen.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obbefen.DashBoardActivity;

/** Opens the camera list after login (the account issue adds loading the account's cameras). */
public class UserLoginActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, DashBoardActivity.class));
		finish();
	}
}
