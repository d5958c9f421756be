/*
 * Callback telling a listener whether to show the VOX icon as on.
 */
package com.obbefen;

public interface IVOXStatusUpdater {
	public void updateVOXIcon(boolean isOn);
}
