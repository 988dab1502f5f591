package com.lordalin.apps.gsecotest;

/** Inner class for permission.
 */
public final class Manifest {
	/**
	 * The nested lower-case name lets code refer to Manifest.permission.MAPS_RECEIVE.
	 */
	public static final class permission {
		/** Permission that is needed for Google Maps viewing
		 */
		public static final String MAPS_RECEIVE = "com.lordalin.apps.gsecotest.permission.MAPS_RECEIVE";
	}
}
