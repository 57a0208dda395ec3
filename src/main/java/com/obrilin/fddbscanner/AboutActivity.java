/*
 * Shows an about screen with three swipeable tab pages, each an AboutFragment whose "index"
 * argument picks the page it renders, under a header with the app's version name and a Pro mark
 * when KGJTools.isPro reports it. StaticTabsAdapter keeps the action bar tabs and the ViewPager
 * pages in step. A tab's tag moves the pager, and a swipe selects the tab at the same position.
 * The selected tab index is saved under "tab" and reselected after recreation. The light or dark
 * theme is read from the "theme" preference before the views are built.
 */
package com.obrilin.fddbscanner;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.util.ArrayList;

public class AboutActivity extends SherlockFragmentActivity {

	private StaticTabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key "tab" must match the one read in onCreate, which reselects this index after the
		// activity is recreated.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and setContentView, otherwise the inflated
    	// views would not use it.
    	if (useLightTheme())
    		setTheme(R.style.Theme_Sherlock_Light);
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_container);
        
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter attaches itself to the pager and listens for page changes, so tabs must be
        // added through it.
        mTabsAdapter = new StaticTabsAdapter(this, ab, mViewPager);

        // Each fragment gets its page number as "index", which AboutFragment maps to one of three
        // asset pages.
        Bundle arg0 = new Bundle();
        arg0.putInt("index", 0);
        Fragment frag0 = new AboutFragment();
        frag0.setArguments(arg0);
    	
        Bundle arg1 = new Bundle();
        arg1.putInt("index", 1);
        Fragment frag1 = new AboutFragment();
        frag1.setArguments(arg1);
		
        Bundle arg2 = new Bundle();
        arg2.putInt("index", 2);
        Fragment frag2 = new AboutFragment();
        frag2.setArguments(arg2);

        // The order of these calls fixes each tab's tag and page position: the first tab gets 0,
        // the second 1, and the third 2.
        mTabsAdapter.addTab(ab.newTab().setText("Allgemeines"), frag0);
        mTabsAdapter.addTab(ab.newTab().setText("Änderungen"), frag1);
        mTabsAdapter.addTab(ab.newTab().setText("FAQ"), frag2);

        // Restoring comes after the tabs are added, because selecting an index needs the tab to
        // already exist.
        if (savedInstanceState != null)
            ab.setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        
        TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
        String version = "wtf";
        // If the package lookup throws, the initial string stays and the header is still set.
        try {
        	version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        if (KGJTools.isPro(this))
        	tvHeader.setText("FDDB Scanner (Pro) - Version " + version);
        else
        	tvHeader.setText("FDDB Scanner - Version " + version);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnvalue = true;
    	
    	switch (item.getItemId()) {
    	// The Up button leaves through KGJTools.goHome and counts as handled, so true is returned.
    	case android.R.id.home:
    		KGJTools.goHome(this);
    		break;
    	default:
    		returnvalue = super.onOptionsItemSelected(item);
    		break;
    	}

    	return returnvalue;
    }
    
    private boolean useLightTheme() {
    	// Only the exact value "LIGHT" selects the light theme; a missing preference falls back to
    	// "DARK".
    	return PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "DARK").equals("LIGHT");
    }	
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// KGJTools' back animation is applied after the default back handling has run.
		KGJTools.backPressedAnimation(this);
	} 

	/**
	 * As a static nested class it holds no implicit reference to an outer AboutActivity; the tab
	 * list, pager and fragment list share one index space.
	 */
	public static class StaticTabsAdapter extends FragmentPagerAdapter
	        implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
	    private final ActionBar mBar;
	    private final ViewPager mViewPager;
	    /**
	     * Fragments in page order; the list position equals both the pager position and the tab's
	     * tag.
	     */
	    private ArrayList<Fragment> mFrags;

	    public StaticTabsAdapter(FragmentActivity activity, ActionBar bar, ViewPager pager) {
	        super(activity.getSupportFragmentManager());
	        mFrags = new ArrayList<Fragment>();
	        mBar = bar;
	        mViewPager = pager;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	    }

	    public void addTab(ActionBar.Tab tab, Fragment frag) {
	        // The tag is the list size before the add, which is the new fragment's position: 0 for
	        // the first tab, 1 for the second.
	        tab.setTag(mFrags.size());
	        tab.setTabListener(this);
	        mFrags.add(frag);
	        mBar.addTab(tab);
	        // Tells the pager the page count changed, so the new page becomes reachable.
	        notifyDataSetChanged();
	    }

	    public int getCount() {
	        return mFrags.size();
	    }

	    public Fragment getItem(int position) {
	        // Returns the fragment built in onCreate rather than creating a new one for the
	        // position.
	        return mFrags.get(position);
	    }

	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    }

	    public void onPageSelected(int position) {
	        // A swipe selects the matching tab, whose onTabSelected then sets the pager to the
	        // page it already shows.
	        mBar.setSelectedNavigationItem(position);
	    }

	    public void onPageScrollStateChanged(int state) {
	    }

	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        // the tag holds the page index of the tab
	        mViewPager.setCurrentItem((Integer) tab.getTag());
	    }

	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }

	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }
	}   
}
