/*
 * Shows a five-page swipeable dialog of AQHI risk information. The DialogFragment builds a
 * title-less dialog with a transparent background, then inflates a ViewPager whose adapter creates
 * one RiskInfoPageController per position, passing page numbers 1 to 5. Arrow images step the
 * pager one page back or forward, and the page-change listener hides the left arrow on the first
 * page and the right arrow on the last. Each page shows a numbered picture, an "n of 5" label and
 * a local HTML asset chosen by its page number.
 */
package ca.valvinor.heathealth.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;

public class AQHIRiskInfoFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity());

		// requestWindowFeature must run before the dialog's content view is set, which
		// DialogFragment does later using the view from onCreateView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		return dialog;
	}
	private ViewPager _contentPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aqhi_risk_info_dialog, container, false);

		_contentPager = (ViewPager) view.findViewById(R.id.contentPager);

		ImageView closeButton = (ImageView) view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});	
		// With clipping off, the 50 px side padding lets the neighbouring pages show at the edges,
		// and the 30 px margin separates them; these values are raw pixels, not dp.
		_contentPager.setClipToPadding(false);
		_contentPager.setPadding(50, 0, 50, 0);
		_contentPager.setPageMargin(30);
		
		final ImageView arrowLeft = (ImageView) view.findViewById(R.id.arrow_left);
		final ImageView arrowRight = (ImageView) view.findViewById(R.id.arrow_right);
		// The pager opens on page 0, so only the right arrow starts visible.
		arrowLeft.setVisibility(View.INVISIBLE);
		arrowRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_contentPager.setCurrentItem(_contentPager.getCurrentItem() + 1, true);
			}
		});
		
		arrowLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_contentPager.setCurrentItem(_contentPager.getCurrentItem() - 1, true);
			}
		});
		
		_contentPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {

				WLog.v(Constants.LogTag, String.format("onPageSelected: %d", position));
				// With 5 pages, position 0 hides the left arrow, position 4 hides the right, and
				// positions 1 to 3 show both; with a single page, the first branch wins.
				if (position == 0) {
					arrowLeft.setVisibility(View.INVISIBLE);
					arrowRight.setVisibility(View.VISIBLE);
				} else  if (position == _contentPager.getAdapter().getCount() - 1) {
					arrowRight.setVisibility(View.INVISIBLE);
					arrowLeft.setVisibility(View.VISIBLE);
				} else {
					arrowLeft.setVisibility(View.VISIBLE);
					arrowRight.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				WLog.v(Constants.LogTag, String.format("onPageScrollStateChanged: %d", arg0));				
			}
		});
		
		// The child fragment manager is used because the page fragments live inside this dialog
		// fragment.
		RiskInfoPagerAdapter riskInfoAdapter = new RiskInfoPagerAdapter(getChildFragmentManager());
		_contentPager.setAdapter(riskInfoAdapter);

		return view;
	}
	
	/**
	 * A non-static inner class, so getItem can pass the outer _contentPager to each page.
	 */
	public class RiskInfoPagerAdapter extends FragmentPagerAdapter {
		  public RiskInfoPagerAdapter(FragmentManager fm) {
	            super(fm);
	        }

	        @Override
	        public int getCount() {
	            // This count of 5 must stay in step with the five drawable cases, the " of 5"
	            // label and the five HTML assets.
	            return 5;
	        }

	        @Override
	        public Fragment getItem(int position) {
	        	// Converts the 0-based pager position to a 1-based page number: position 0 becomes
	        	// page 1 and loads AQHIRiskInfo_Page1.html.
	        	return RiskInfoPageController.createNew(position + 1, _contentPager);
	        }
	}
	
	public static class RiskInfoPageController extends AppFragment {
		int _pageNum;
		private WebView _webView;
		private ViewPager _pager;

		public static RiskInfoPageController createNew(int pageNum, ViewPager pager) {
			RiskInfoPageController riskInfoPageController = new RiskInfoPageController();
			Bundle bundle = new Bundle();
			bundle.putInt("pageNum", pageNum);
			
			riskInfoPageController.setArguments(bundle);
			riskInfoPageController._pager = pager;
			
			return riskInfoPageController;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Arguments win; the saved-state bundle is read only when no arguments were set.
			Bundle bundle = getArgumentsOrSavedInstanceStateBundle(savedInstanceState);

			_pageNum = bundle.getInt("pageNum");

			View view = inflater.inflate(R.layout.aqhi_risk_info_page, container, false);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.risk_pic);
			int imageResId = 0;
			// A pageNum outside 1 to 5 leaves imageResId at 0.
			switch (_pageNum) {
			case 1:
				imageResId =  R.drawable.aqhi_info_1;
				break;
			case 2:
				imageResId =  R.drawable.aqhi_info_2;
				break;
			case 3:
				imageResId =  R.drawable.aqhi_info_3;
				break;
			case 4:
				imageResId =  R.drawable.aqhi_info_4;
				break;
			case 5:
				imageResId =  R.drawable.aqhi_info_5;
				break;
			}
			
			imageView.setImageResource(imageResId);
			
			TextView textView = (TextView) view.findViewById(R.id.risk_indicator);
			textView.setText(String.valueOf(_pageNum) + " of 5");
			
			
			_webView = (WebView) view.findViewById(R.id.webView);	
			_webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);	
			_webView.setBackgroundColor(Color.TRANSPARENT);	
			_webView.loadUrl(String.format("file:///android_asset/html/AQHIRiskInfo_Page%d.html", _pageNum));


			return view;
		}		
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stores the page number under the same "pageNum" key that onCreateView reads from the
			// fallback bundle.
			outState.putInt("pageNum", _pageNum);
		}		
	}


}
