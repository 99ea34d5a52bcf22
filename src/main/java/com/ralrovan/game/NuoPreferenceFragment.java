/*
 * Shows the game's settings screen from the preferences XML resource and adds a row with Cancel
 * and Apply buttons below the list. Both buttons pop the back stack entry named "preferences".
 * Only Apply also calls postRecreate on the hosting NuoActivityGame.
 */
package com.ralrovan.game;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class NuoPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// Initialize default preference values
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

		if (!"GOOGLE".equals("GOOGLE")) {
			removeGooglePlayGamesPreference();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Add the Cancel and Apply buttons
		LinearLayout mainLayout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		// The base view is cast to LinearLayout so that the button row can be appended below the
		// list; a different root type would throw ClassCastException.
		mainLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Each button gets half the display width, so a display 1080 pixels wide gives two
		// 540-pixel buttons side by side.
		int buttonWidth = displayMetrics.widthPixels;

		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button cancelButton = new Button(getActivity().getApplicationContext());
		cancelButton.setText(R.string.settings_button_cancel);
		cancelButton.setWidth(buttonWidth / 2);
		buttonLayout.addView(cancelButton);
		// POP_BACK_STACK_INCLUSIVE pops the entry named "preferences" along with any entries above
		// it, so this fragment must have been added under that name. Changes made on the screen
		// are not reverted here.
		cancelButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View view) {
				// Pop off the settings fragment
				getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		Button applyButton = new Button(getActivity().getApplicationContext());
		applyButton.setText(R.string.settings_button_apply);
		applyButton.setWidth(buttonWidth / 2);
		buttonLayout.addView(applyButton);
		// getActivity is cast to NuoActivityGame, so this button only works inside that activity.
		// postRecreate is called after the pop has been requested.
		applyButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View view) {
				// Pop off the settings fragment
				getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// Schedule the activity to be recreated
				((NuoActivityGame) getActivity()).postRecreate();
			}
		});
		mainLayout.addView(buttonLayout);

		return mainLayout;
	}

	/**
	 * Removes the google_play checkbox from general_category. If either key is missing from the
	 * loaded XML, nothing is removed.
	 */
	public void removeGooglePlayGamesPreference() {
		PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("general_category");
		CheckBoxPreference googlePlayPreference = (CheckBoxPreference) findPreference("google_play");
		if (preferenceCategory != null && googlePlayPreference != null) {
			preferenceCategory.removePreference(googlePlayPreference);
		}
	}
}
