/*
 * Shared preferences file name: the app package name plus _preferences.
 */
package com.telvarix.vsetv.android;

public interface PrefsKeys
{
	//Shared preferences
	final static String preferencesName = VseTvApplication.class.getPackage().getName()+"_preferences";
}
