/*
 * Declares the custom permission name used for cloud-to-device messages.
 */
package com.bellelin.poker;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.bellelin.poker.permission.C2D_MESSAGE";
	}
}
