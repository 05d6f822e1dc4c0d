/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package it.pelsaria.ariapp;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "it.pelsaria.ariapp.permission.C2D_MESSAGE";
	}
}
