/*
 * Shows a dialog that lists regions for the user to pick, with a "Current Location" row added at
 * the top. onCreateView builds the list and marks the region cached from the last pick, then calls
 * checkRegions. If that service call returns a null list, fetchRegions loads the regions and
 * writes them into the cache. Both calls fall back to the cached regions on failure, and both pass
 * the same cancellation token, which onDestroyView cancels. A tap stores the pick in CacheHelper,
 * tells the optional listener and closes the dialog.
 */
package ca.valvinor.heathealth.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.App;
import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.NoConnectionException;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.LocationChangeListener;
import ca.valvinor.heathealth.services.ServiceLocator;

import java.util.ArrayList;

public class LocationFragment extends DialogFragment {
   	/**
   	 * Row labels shown by NameAdapter: index 0 is "Current Location" and index i+1 is the name of
   	 * region i. It stays null until the first refreshList, so the list shows no rows until then.
   	 */
   	private String[] mRegionData;
    private NameAdapter mAdapter;
    private ListView mLocationList;
    private TextView mEmptyText;
    private CommonService _commonService;
    private LocationChangeListener mListener;
    /**
     * Null stands for "Current Location", so row 0 gets the check mark; otherwise it is the region
     * looked up by the tapped row's name.
     */
    private Region mSelectedRegion;
    /**
     * Shared by both service calls and cancelled in onDestroyView; continuations that see a
     * cancelled task return at once without touching the views.
     */
    private CancellationToken _cancelToken = new CancellationToken();
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Dialog);
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
 	   super.onActivityCreated(savedInstanceState);
 	   // Runs after onCreateDialog, so getDialog() returns the dialog built with R.style.Dialog
 	   // and its window animation can be set here.
 	   getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;    
    }
    
    public void setLocationListener(LocationChangeListener listener)
    {
    	mListener = listener;
    }
            
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	super.onCreateView(inflater, container, savedInstanceState);
      	_commonService = ServiceLocator.resolveCommonService();
      	View view = inflater.inflate(R.layout.location_screen, container, false);
      	mLocationList = (ListView) view.findViewById(R.id.location_list);
      
      	mEmptyText = (TextView) view.findViewById(R.id.empty_list_text);
      	mAdapter = new NameAdapter();
      	mLocationList.setAdapter(mAdapter);
      
      	// Loaded before the first rows are drawn, so NameAdapter can check the region picked last
      	// time.
      	mSelectedRegion = CacheHelper.getInstance(getActivity().getApplicationContext() ).getPreviousRegion();      
      	mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          	@Override
          	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {     	
            	// Row 0 is the prepended "Current Location" entry and maps to a null region. Any
            	// other row is looked up by its label, so for ["Current Location", "A", "B"]
            	// position 2 resolves the region named "B".
            	if (position == 0) {             		      
              	mSelectedRegion = null;
            	} else {           
            			mSelectedRegion = CacheHelper.getInstance(getActivity().getApplicationContext() ).getRegionByName( mRegionData[position] );
            	} 
            		
             	// cached location			
            	CacheHelper.getInstance( getActivity().getApplicationContext() ).setPreviousRegion(mSelectedRegion);
           
             	mAdapter.notifyDataSetChanged();
              
            	// The pick is already stored in the cache at this point, so code run by
            	// onLocationChanged that reads the cache sees the new region.
            	if(mListener!=null)
            		mListener.onLocationChanged();

              	LocationFragment.this.dismiss();
          	}
      	});
      
      	ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
      	closeButton.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
            	LocationFragment.this.dismiss();
         	}
      	});
       
      	// Started last, after the adapter and empty-text view are bound, because refreshList
      	// writes to both.
      	checkRegions();
      
      	return view;
   }

   @Override
   public void onDestroyView() {
      // Cancelled before the view is torn down, so late results from the service calls are not
      // applied to a destroyed view.
      _cancelToken.cancel();
      super.onDestroyView();
   }
   
    
   /**
    * Prepends the fixed "Current Location" label. For regions [A, B] it returns ["Current
    * Location", "A", "B"], of length 3. An empty list gives a single "Current Location" entry, and
    * a null list gives null.
    */
   public String[] getRegionNameList(ArrayList<Region> regions) {
      String[] nameList;
      if (regions == null) {
         nameList = null;
      }
      else {
         nameList = new String[regions.size() + 1];
         nameList[0] = "Current Location";
         for (int i = 0; i < regions.size(); i++) {
            nameList[i + 1] = regions.get(i).getName();
         }
      }
      
      return nameList;
   }
   
   private void checkRegions() {
      // A cancelled task does nothing. A failed task shows a toast, with a fixed text for
      // NoConnectionException, and then shows the cached regions if there are any. A success with
      // a null list hands off to fetchRegions; any other list is shown.
      _commonService.checkRegions(_cancelToken, App.getAppContext()).continueWith(new Continuation<ArrayList<Region>, Object>() {
         @Override
         public Object then(Task<ArrayList<Region>> task)
            throws Exception {
            if (task.isCancelled()) {
               return null;
            }
            else if (task.isFaulted()) {
               Exception error = task.getError();
               if (error instanceof NoConnectionException) {
                  Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
               }
               else {
                  Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
               }
               
              	Regions regions = CacheHelper.getInstance( getActivity().getApplicationContext() ).getRegions();
               if (regions.regions != null) {
                  refreshList(regions.regions);
               }
            }
            else {
               ArrayList<Region> regions = task.getResult();
               // A null result leads to a second request through fetchRegions, which also writes
               // the cache.
               if (regions == null) {
                  fetchRegions();
               }
               else {
                  refreshList(regions);
               }
            }
            
            return null;
         }
      });
   }
   
   private void refreshList(ArrayList<Region> regions) {
      // An empty list shows the empty text and hides the list. mRegionData still becomes ["Current
      // Location"], so the hidden list keeps one row.
      if (regions == null || regions.size() == 0) {
         mEmptyText.setVisibility(View.VISIBLE);
         mLocationList.setVisibility(View.INVISIBLE);
      }
      else {
         mEmptyText.setVisibility(View.INVISIBLE);
         mLocationList.setVisibility(View.VISIBLE);
      }
      
      mRegionData = getRegionNameList(regions);
      mAdapter.notifyDataSetChanged();
   }
   
   private void fetchRegions() {
      // Handles cancel and failure the same way checkRegions does. On success it puts the list
      // into the cached Regions object and calls saveRegions before showing it.
      _commonService.getRegions(_cancelToken, App.getAppContext()).continueWith(new Continuation<ArrayList<Region>, Void>() {
         @Override
         public Void then(Task<ArrayList<Region>> regionTask)
            throws Exception {
            if (regionTask.isCancelled()) {
               // Cancelled
               return null;
            }
            else if (regionTask.isFaulted()) {
               Exception error = regionTask.getError();
               if (error instanceof NoConnectionException) {
                  Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
               }
               else {
                  Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
               }
               Regions regions = CacheHelper.getInstance( getActivity().getApplicationContext() ).getRegions();
               if (regions.regions != null) {
                  refreshList(regions.regions);
               }
            }
            else {
               ArrayList<Region> regions = regionTask.getResult();
               // The result replaces the cached list before saveRegions writes it, so later
               // failures of either call fall back to this list.
               CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions = regions;
               CacheHelper.getInstance( getActivity().getApplicationContext() ).saveRegions();
               refreshList(regions);
            }
            
            return null;
         }
      });
   }
    
   class NameAdapter extends BaseAdapter {
        
      @Override
      public int getCount() {
         // Zero rows while mRegionData is null keeps getView from reading the array before the
         // first load.
         return (mRegionData != null) ? mRegionData.length : 0;
      }

      @Override
      public Object getItem(int position) {
         return (mRegionData != null) ? mRegionData[position] : null;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // A new row view is inflated on every call, and convertView is not used.
         View view = getActivity().getLayoutInflater().inflate(R.layout.region_list_item, null);
        
       
         TextView nameView = (TextView) view.findViewById(R.id.location_name);
         ImageView checkMark = (ImageView) view.findViewById(R.id.check_mark);
         
         String name = (String) getItem(position);
        
         nameView.setText(name);
         // Row 0 is checked when the selection is null or is flagged isCurrentLocation. Any other
         // row is checked when its label equals the selected region's name and the region is not
         // the current location; selecting region "B" marks row 2 in ["Current Location", "A",
         // "B"].
         if (mSelectedRegion == null && position == 0) {
            checkMark.setVisibility(View.VISIBLE);
         }
         else if (mSelectedRegion == null) {
        	
            checkMark.setVisibility(View.GONE);
         }            
         else if ((name.equals(mSelectedRegion.getName()) && !mSelectedRegion.isCurrentLocation)
            || (mSelectedRegion.isCurrentLocation && position == 0)) {
            checkMark.setVisibility(View.VISIBLE);
         }
         else {
            checkMark.setVisibility(View.GONE);
         }
              
         return view;
      }
   }

}
