/*
 * Callback through which a stream reports each temperature reading it receives.
 */
package com.obbefen;

public interface ITemperatureUpdater
{
	public void updateTemperature(int temp);
}
