package com.lordezo.nabulsi;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Adds nothing to its base class except an empty onCreatePreferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
	}
}
