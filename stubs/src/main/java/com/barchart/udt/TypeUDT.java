/*
 * Stand-in for barchart-udt's TypeUDT (the published jar has no getUDTInputStream() and no Arm64
 * library): only the stream type is used.
 */
package com.barchart.udt;

public enum TypeUDT
{
	/**
	 * barchart-udt also has DATAGRAM, left out here.
	 */
	STREAM
}
