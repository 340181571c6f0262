package com.syrifen.resource;

/**
 * Holds a fixed integer resource ID for a permission-failure case.
 */
public final class AppResources {

	public static final class IntResources {
		/** 权限验证失败 */
		public static final int permission_fail;

		static {
			permission_fail = 2131296853;
		}
	}
	
}
