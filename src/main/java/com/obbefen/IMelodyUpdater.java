/*
 * Callback through which a stream reports the current melody index to the viewer.
 */
package com.obbefen;

public interface IMelodyUpdater
{
	public void updateMelodyIcon(int index);
}
