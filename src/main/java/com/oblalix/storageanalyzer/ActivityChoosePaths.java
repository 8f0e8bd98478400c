/*
 * Hosts the path-choosing screen: it inflates its layout and, when that layout has a
 * fragment_container and this is a fresh start, adds a ChoosePathsFragment that receives the
 * launching intent's extras as its arguments.
 */
package com.oblalix.storageanalyzer;

import android.app.Activity;
import android.os.Bundle;

public class ActivityChoosePaths extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_paths_layout);
        
        if (findViewById(R.id.fragment_container) != null) {
        	// On recreation the fragment manager restores the earlier fragment, so adding another
        	// here would stack a duplicate.
        	if (savedInstanceState == null) {
        		ChoosePathsFragment firstFragment = new ChoosePathsFragment();
        		
        		firstFragment.setArguments(getIntent().getExtras());
        		
        		getFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
        	}
        }

        
    }
}
