package com.obbefen;

public final class Manifest {
	public static final class permission {
		/**
		 * Name of the app's C2D_MESSAGE permission, under the com.obbefen prefix.
		 */
		public static final String C2D_MESSAGE = "com.obbefen.permission.C2D_MESSAGE";
	}
}
