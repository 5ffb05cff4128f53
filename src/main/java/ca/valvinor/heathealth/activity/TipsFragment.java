/*
 * Shows the tips of one category as a horizontally paged dialog, one page per tip, with left and
 * right arrows and a close button. The category code arrives in the arguments; TipService loads
 * the tip group for it and the continuation stores it in _currentTipGroup and only then installs
 * the TipsPagerAdapter. Each page is a TipPageController that reads that group and the
 * AssetManager from its parent TipsFragment, so pages depend on the parent having finished that
 * load. Page numbers are 1-based on the pages and 0-based in the pager.
 */
package ca.valvinor.heathealth.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.Tip;
import ca.valvinor.heathealth.domain.TipGroup;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.services.TipService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TipsFragment extends DialogFragment {
	private List<TipGroup> _tipGroups;
	private List<String> _tipGroupTitles;
	private TipService _tipService;
	private TipGroup _currentTipGroup;	
	private String _currentCategoryCode;
	private ViewPager _contentPager;
	private AssetManager _assetManager;
	
	public TipsFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// No title and a transparent background leave only the inflated layout visible.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle bundle = getArguments();
		// Requires the arguments bundle set by the caller; categoryCode selects the tip group
		// loaded below.
		_currentCategoryCode = bundle.getString("categoryCode");
		
		_tipService = ServiceLocator.resolveTipService();
		_assetManager = getActivity().getAssets();
		
		View view = inflater.inflate(R.layout.tips_screen, container, false);
		_contentPager = (ViewPager)view.findViewById(R.id.contentPager);
		// Side padding with clipToPadding off lets neighbouring pages show at the edges, and the
		// page margin separates them.
		_contentPager.setClipToPadding(false);
		_contentPager.setPadding(getResources().getDimensionPixelOffset(R.dimen.pager_padding), 0, getResources().getDimensionPixelOffset(R.dimen.pager_padding), 0);
		_contentPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.pager_margin));
		ImageView closeButton = (ImageView)view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});

		final ImageView leftArrow = (ImageView) view.findViewById(R.id.tip_arrow_left);
		final ImageView rightArrow = (ImageView) view.findViewById(R.id.tip_arrow_right);
		rightArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ViewPager clamps the requested index to its page range, so neither arrow needs a
				// bounds check.
				_contentPager.setCurrentItem(_contentPager.getCurrentItem() + 1, true);
			}
		});
		leftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_contentPager.setCurrentItem(_contentPager.getCurrentItem() - 1, true);
			}
		});
		
		// onPageSelected is not called for the starting page 0, so the initial arrow state is set
		// here.
		leftArrow.setVisibility(View.INVISIBLE);
		
		_contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int selected) {
				WLog.v(Constants.LogTag, String.format("onPageSelected: %d", selected));
				// Arrow rule by index: first page hides left, last page hides right, others show
				// both; with 3 tips, index 0 shows only right, 2 only left and 1 both. A one-tip
				// group takes the first branch, so its right arrow stays visible.
				if (selected == 0) {
					leftArrow.setVisibility(View.INVISIBLE);

					rightArrow.setVisibility(View.VISIBLE);
					rightArrow.setEnabled(true);
					rightArrow.setClickable(true);
				} else {
					if (selected == _contentPager.getAdapter().getCount() - 1) {
						rightArrow.setVisibility(View.INVISIBLE);

						leftArrow.setVisibility(View.VISIBLE);
					} else {
						leftArrow.setVisibility(View.VISIBLE);
						rightArrow.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				WLog.v(Constants.LogTag, String.format("onPageScrollStateChanged: %d", state));
			}
		});
		
		// getResult does not wait for the task, so the titles are built from whatever result the
		// task holds at this moment.
		_tipGroups = _tipService.getTipCategories().getResult();
		_tipGroupTitles = new ArrayList<String>(_tipGroups.size());
		
		for (TipGroup tg : _tipGroups) {
			_tipGroupTitles.add(tg.getTitle());
		}

		// The adapter is created only when the task succeeds; if it is cancelled or faulted the
		// pager stays empty. continueWith gets no executor, so the continuation runs on the thread
		// that completes the task, or at once if it is already done.
		_tipService.getTipsForCategory(_currentCategoryCode).continueWith(new Continuation<TipGroup, Object>() {

			@Override
			public Object then(Task<TipGroup> task) throws Exception {
				if (!task.isCancelled() && !task.isFaulted()) {
					_currentTipGroup = task.getResult();
					
					TipsPagerAdapter tipsAdapter = new TipsPagerAdapter(getChildFragmentManager());
					_contentPager.setAdapter(tipsAdapter);
				}
				
				return null;
			}
		});
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key used in the arguments.
		outState.putString("categoryCode", _currentCategoryCode);
	}
	
	/**
	 * One tip page; _pageNum is 1-based, so it serves as the displayed counter and, minus one, as
	 * the list index.
	 */
	@SuppressLint("ValidFragment")
	public static class TipPageController extends AppFragment {
		int _pageNum;
		private TextView _tipLabel;
		private ImageView _tipImage;
		
		/** Used when the system re-creates the page; the page number then comes from saved state. */
		public TipPageController() {
		}

		/**
		 * Pages made by the adapter use this constructor; when the pager's state adapter
		 * re-creates a page, the empty constructor is used and the number comes from saved state
		 * instead.
		 */
		public TipPageController(int pageNum) {
			this._pageNum = pageNum;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// When a bundle is available, its pageNum entry replaces the value given to the
			// constructor.
			if (hasArgumentsOrSavedInstanceStateBundle(savedInstanceState)) {
				Bundle bundle = getArgumentsOrSavedInstanceStateBundle(savedInstanceState);
				_pageNum = bundle.getInt("pageNum");
			}
			
			// The tips come from the TipsFragment that hosts the page.
			TipGroup tipGroup = ((TipsFragment) getParentFragment())._currentTipGroup;
			View view = inflater.inflate(R.layout.tip_page, container, false);

			TextView tipsForWhen = (TextView)view.findViewById(R.id.tips_for_when);
			tipsForWhen.setText(getResources().getString(R.string.tipsForWhenYouAre) + " " + tipGroup.getTitle().toLowerCase());

			TextView riskIndicator = (TextView)view.findViewById(R.id.risk_indicator);
			// Shows position out of total, e.g. page 2 of a 5-tip group reads "2 of 5".
			riskIndicator.setText(_pageNum + " of " + tipGroup.getTips().size());

			_tipLabel = (TextView)view.findViewById(R.id.tipLabel);
			_tipImage = (ImageView)view.findViewById(R.id.tipImage);

			// Converts the 1-based page number to the list index, so page 1 reads tip 0.
			Tip tip = tipGroup.getTips().get(_pageNum - 1);
			
			_tipLabel.setText(tip.getContent());
			
			if (tip.hasPhoto()) {
				_tipImage.setImageBitmap(getTipBitmap(tip.getPhotoFileName()));
			}
			
			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("pageNum", _pageNum);
		}
		
		/**
		 * Opens photos/ plus the name from the parent's assets and decodes it to a bitmap; an open
		 * failure is logged and reported, a close failure only logged.
		 */
		private Bitmap getTipBitmap(String photoName) {
			InputStream imageDataStream = null;
			
			try {
				imageDataStream = ((TipsFragment) getParentFragment())._assetManager.open("photos/" + photoName);
			} catch (IOException x) {
				WLog.sendException(x);
				WLog.e("getTipBitmap " + photoName + "Exception: " + x.getMessage());
				x.printStackTrace();
			}
			
			Bitmap bitmap = BitmapFactory.decodeStream(imageDataStream);
			// The stream is closed only after decodeStream has read from it.
			try {
				if (imageDataStream != null) {
					imageDataStream.close();
				}
			} catch (IOException x) {
				WLog.e("getTipBitmap " + photoName + "Exception: " + x.getMessage());
			}
			
			return bitmap;
		}
	}

	/**
	 * Non-static so getCount can read the enclosing fragment's _currentTipGroup; it is created
	 * only after that field is set.
	 */
	public class TipsPagerAdapter extends FragmentStatePagerAdapter {
		public TipsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return _currentTipGroup.getTips().size();
		}

		@Override
		public Fragment getItem(int position) {
			// Pager positions are 0-based and pages 1-based: position 0 becomes page 1.
			return new TipPageController(position + 1);
		}	
	}
}
