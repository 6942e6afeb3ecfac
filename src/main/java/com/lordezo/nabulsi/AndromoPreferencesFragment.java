package com.lordezo.nabulsi;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Adds nothing to its base class except an empty override of a().
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
	}
}
