/*
 * Callback through which a stream reports the camera's current image resolution value.
 */
package com.obbefen;

public interface IResUpdater
{
	public void updateResolution(int res);
}
