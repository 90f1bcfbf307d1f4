/*
 * Holds the application's custom permission name as a string constant.
 */
package kr.co.sysavan.samsiseki.googlemarket;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "kr.co.sysavan.samsiseki.googlemarket.permission.C2D_MESSAGE";
	}

}
