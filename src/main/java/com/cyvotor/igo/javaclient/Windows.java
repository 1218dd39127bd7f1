package com.cyvotor.igo.javaclient;

/**
 * A collection of WinAPI constants.
 */
public final class Windows {
	// pressed buttons
	public static final int IDOK = 1;
	/**
	 * These values must stay equal to the WinAPI definitions of the same names.
	 */
	public static final int IDCANCEL = 2;
	public static final int IDABORT = 3;
	public static final int IDRETRY = 4;
	public static final int IDIGNORE = 5;

	// message default button
	public static final int MB_DEFBUTTON3 = 0x0200;

	// message types
	public static final int MB_OKCANCEL = 0x0001;
	public static final int MB_ABORTRETRYIGNORE = 0x0002;
}
