/*
 * Renders one bundled HTML asset (allg.html, changes.html or faq.html) in a WebView, chosen by the
 * "index" argument that AboutActivity sets. For the light theme it swaps the page's white-on-black
 * CSS declarations to black-on-white by plain text replacement. Otherwise it keeps the dark
 * styling and gives the WebView a black background.
 */
package com.obrilin.fddbscanner;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.IOException;
import java.io.InputStream;

public class AboutFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.about, container, false);
    	
    	WebView webView = (WebView) view.findViewById(R.id.webView);
    	
    	if (!useLightTheme()) {
    		// Matches the view's own background to the dark page styling.
    		webView.setBackgroundColor(Color.BLACK);
    	}
    	
    	String about = "";
    	
    	// An index outside 0 to 2 leaves about as the empty string, so an empty page is loaded.
    	switch (this.getArguments().getInt("index")) {
	    	case 0:
	    		about = assetFileToString("allg.html");
	    		break;
	    	case 1:
	    		about = assetFileToString("changes.html");
	    		break;
	    	case 2:
	    		about = assetFileToString("faq.html");
	    		break;
    	}
    	
    	if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "DARK").equals("LIGHT")) {
    		// These are plain substring swaps, so only these exact spellings with one space are
    		// changed; the background swap runs second and also restores any "background-color:
    		// white" that the first swap turned black.
    		about = about.replace("color: white", "color: black");
    		about = about.replace("background-color: black", "background-color: white");	
    	}
    	
    	// else use default DARK style
       	
    	webView.loadDataWithBaseURL(null, about, "text/html", "UTF-8", null);
    	
    	// Keeps the scrollbar outside the content area, drawn over it, so it takes no layout
    	// width.
    	webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	
    	return view;
    }    
    
    /**
     * Opens the asset, sizes one buffer from available(), fills it with a single read and decodes
     * it with the platform default charset; on IOException it logs and returns null.
     */
    private String assetFileToString(String filename) {
    	String result = null;
    	AssetManager assetMngr = getActivity().getAssets();
    	InputStream is;
		try {
			is = assetMngr.open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			result = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    private boolean useLightTheme() {
    	return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "DARK").equals("LIGHT");
    }	
}
