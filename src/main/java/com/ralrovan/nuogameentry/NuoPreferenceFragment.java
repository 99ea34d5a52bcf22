/*
 * Shows settings from R.xml.preferences on a black background and adds a Cancel and an Apply
 * button below the list, each half the screen wide. Both buttons pop the back stack entry named
 * "preferences" inclusively. Apply then calls postRecreate on the host NuoActivityGame. The Google
 * Play checkbox is removed unless the build's storefront is GOOGLE.
 */
package com.ralrovan.nuogameentry;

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

public class NuoPreferenceFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		// With readAgain false, XML defaults are applied only on the first such call and do not
		// overwrite values already stored.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
		
		if (NuoBuildConfiguration.STOREFRONT != NuoBuildConfiguration.Storefront.GOOGLE)
			removeGooglePlayGamesPreference();
	}
	
	public void removeGooglePlayGamesPreference()
	{
		PreferenceCategory category = (PreferenceCategory) findPreference("general_category");
		CheckBoxPreference preference = (CheckBoxPreference) findPreference("google_play");
	     
		// Either lookup is null if the XML lacks that key, so removal is skipped instead of
		// throwing.
		if (category != null && preference != null)
			category.removePreference(preference);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast relies on the default root being a LinearLayout; addView below appends the
		// button row after the preference list.
		LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		
		view.setBackgroundColor(getResources().getColor(android.R.color.black));
		
		// Sets the button width to fill half of the screen
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Each button gets half the display width in pixels, e.g. 1080 px gives two 540 px
    	// buttons.
    	int width = metrics.widthPixels;
		
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
    	Button cancelButton = new Button(getActivity().getApplicationContext());
        cancelButton.setText(R.string.settings_button_cancel);
        cancelButton.setWidth(width / 2);
        linearLayout.addView(cancelButton);
        
        // Cancel only closes the screen; it does not restore earlier preference values.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE); 
            }
        });
        
        Button applyButton = new Button(getActivity().getApplicationContext());
        applyButton.setText(R.string.settings_button_apply);
        applyButton.setWidth(width / 2);
        linearLayout.addView(applyButton);
        
        // Apply pops the screen and then calls postRecreate; the cast requires the host activity
        // to be NuoActivityGame.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE); 
            	((NuoActivityGame)getActivity()).postRecreate();
            }
        });
        
        view.addView(linearLayout);
		return view;
	}
}
