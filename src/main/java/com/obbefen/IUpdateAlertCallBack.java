/*
 * Callback with a pre-update hook plus success and failure hooks; failure carries two strings.
 */
package com.obbefen;

public interface IUpdateAlertCallBack {

	public void pre_update();
	
	public void update_alert_success();
	
	public void update_alert_failed(String result, String cam_msg);
}
