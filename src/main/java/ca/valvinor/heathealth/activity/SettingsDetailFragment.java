/*
 * Shows a titled page with an optional version line and a WebView loading a URL. The URL, title
 * and version come from the setters, which must be called before the view is built.
 * onSaveInstanceState stores these three values, and onCreateView reads them back after the
 * fragment is re-created. The back icon and the hardware back key both pop the fragment off the
 * back stack.
 */
package ca.valvinor.heathealth.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.valvinor.heathealth.R;

public class SettingsDetailFragment extends Fragment {

	private TextView _versionView;
	private WebView _webView;
	private String mTitle;
	private String mUrl;
	private String mVersionNumber;
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A re-created fragment has no setter calls, so the three values are read back from the
		// bundle keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			setUrlTitle(savedInstanceState.getString("url"), savedInstanceState.getString("title"));
			setVersionText(savedInstanceState.getString("version"));
		}
      	View view = inflater.inflate(R.layout.settings_detail_screen, container, false);
      	
      	ImageView back = (ImageView) view.findViewById(R.id.settings_back);
      	TextView title = (TextView) view.findViewById(R.id.setting_title);      
      	title.setText( mTitle );
      
      	_webView = (WebView) view.findViewById(R.id.detail_webView);
      
      	
      	_versionView = (TextView) view.findViewById(R.id.about_version);
      	
      	// A null version hides the line; the fragment sets a version only for pages that pass one.
      	if( mVersionNumber==null )
      		_versionView.setVisibility( View.GONE );
      	else
      		_versionView.setVisibility( View.VISIBLE );
      	
      	_versionView.setText( mVersionNumber );
      	
      
      	// The transparent background lets the layout behind the WebView show through.
      	_webView.setBackgroundColor(Color.TRANSPARENT);
      	_webView.setHorizontalScrollBarEnabled(false);
      	_webView.loadUrl(mUrl);
  	
        final View coverView = view.findViewById(R.id.cover);
        // Posted, so the cover is hidden on a later main-thread turn after the view is attached,
        // not during inflation.
        coverView.post(new Runnable() {
           @Override
           public void run() {
              coverView.setVisibility(View.INVISIBLE);
           }
        });
        
        
      	back.setOnClickListener( new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
            	getFragmentManager().popBackStack();
         	}
      	});
      	      

      	// The root view has to hold focus, or the key listener below never receives the back key.
      	view.setFocusableInTouchMode(true);
      	view.requestFocus();
      	view.setOnKeyListener(new View.OnKeyListener() {
         	@Override
         	public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean handled = true;
            	// Only ACTION_UP pops the stack; returning false for other events, including the
            	// back key's DOWN, lets normal handling go on.
            	if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
               	getFragmentManager().popBackStack();
            	} 
            	else {
               	handled = false;
            	}
            
            	return handled;
         	}
      	});
      
      	return view;
   }
	
	/**
	 * This must be called before onCreateView. A fragment re-created by the system gets the values
	 * back from its saved state.
	 */
	public void setUrlTitle(String url, String title) {
		mUrl = url;
		mTitle = title;
	}
	
	public void setVersionText(String version) {
		mVersionNumber = version;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", mUrl);
		outState.putString("title", mTitle);
		outState.putString("version", mVersionNumber);
	}
}
