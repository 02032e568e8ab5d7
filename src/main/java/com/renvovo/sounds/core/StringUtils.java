/*
 * Shared string constants: preference and broadcast-extra keys, the MP3 extension and MIME type,
 * and a test device id.
 */
package com.renvovo.sounds.core;

public class StringUtils {

	/**
	 * Intent extra key for the position carried by the wallpaper update broadcast.
	 */
	public static final String WALLPAPER_POSITION = "wallpaper_position";

	// Test device id for AdRequest (a Galaxy S4 used in development).
	public static final String GALAXY_S4 = "5A1B7C3D9E2F4A6B8C0D1E3F5A7B9C2D";

	public static final String LAUNCH_NUMBER = "launch_number";

	public static final String DOT = ".";

	public static final String FILE_EXT_MP3 = "mp3";

	public static final String MIME_TYPE_MP3 = "audio/mpeg";

	public static final String GOOGLE_PLAY = "google_play";
}
