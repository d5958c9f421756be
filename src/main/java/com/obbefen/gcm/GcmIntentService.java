/*
 * Fixed notification ids, one per camera slot, picked by index.
 */
package com.obbefen.gcm;

/** The notification ids of the camera alerts, one per camera. */
public class GcmIntentService
{
	public static final int[] PUSH_IDs = { 0x1001, 0x1002, 0x1003, 0x1004 };
}
