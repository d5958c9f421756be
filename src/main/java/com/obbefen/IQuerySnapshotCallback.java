/*
 * Callback that receives a Vector of CamProfile results for a snapshot query.
 */
package com.obbefen;

import java.util.Vector;

public interface IQuerySnapshotCallback {
	public void sendSnapshotResult(Vector<CamProfile> devices);
}
