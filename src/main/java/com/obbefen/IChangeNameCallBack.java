/*
 * Callback reporting only whether a camera update succeeded or failed.
 */
package com.obbefen;

public interface IChangeNameCallBack {
	
	public void update_cam_success();
	
	public void update_cam_failed();
}
