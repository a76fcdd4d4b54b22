package com.ixlaza.valkyrie;

/**
 * Permission names declared for this application.
 */
public final class Manifest {
	/**
	 * The lowercase name mirrors the Android Manifest.permission naming.
	 */
	public static final class permission {
		/**
		 * Permission for receiving C2D messages sent to this application.
		 */
		public static final String C2D_MESSAGE = "com.ixlaza.valkyrie.permission.C2D_MESSAGE";
	}
}
