/*
 * Checks that the Pjnath NAT prober reports running only after init, and that check_nat_type then
 * returns 0, the answer this test treats as unknown.
 */
package com.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrizo.testpjnath.Pjnath;
import com.obbefen.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StandInRunner.class)
public class PjnathTest
{
	@Test
	public void theNatProberStartsAndAnswersAnUnknownNatType()
	{
		Pjnath pjnath = new Pjnath();
		assertFalse(pjnath.isRunning());
		pjnath.init();
		assertTrue(pjnath.isRunning());
		assertEquals(0, pjnath.check_nat_type());
	}
}
