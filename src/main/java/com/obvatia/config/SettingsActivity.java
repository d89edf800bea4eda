package com.obvatia.config;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obvatia.vr.R;

/**
 * Split screen and head tracking switches, kept in the preferences that Settings.getPreferences
 * returns.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
