/*
 * Checks the first-launch welcome screen: the set-up button's label, and that tapping log-in opens
 * LoginOrRegistrationActivity, finishes the welcome screen and stores bool_appLaunched2ndtime.
 */
package com.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.obbefen.registration.FirstTimeActivity;
import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(StandInRunner.class)
public class AppStartTest
{
	@Test
	public void firstLaunchShowsTheWelcomeScreenWithSetUpAndLogIn()
	{
		// setup() runs create, start and resume, so the views are laid out and clickable.
		FirstTimeActivity activity = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();

		Button login = (Button) activity.findViewById(R.id.buttonGotoLogin);
		assertEquals("Set up now", ((Button) activity.findViewById(R.id.buttonStartSetup)).getText().toString());
		login.performClick();

		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginOrRegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Read with a default of false, so only a stored true passes.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", 0)
				.getBoolean("bool_appLaunched2ndtime", false));
	}
}
