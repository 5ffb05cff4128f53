/*
 * Hosts the app's screens as fragments in R.id.mainContentContainer and carries the top bar, back
 * bar, bottom bar and alert strip views. navigateToScreen puts the dashboard in as the base screen
 * and adds every other screen on the back stack above it. Between onStart and onStop, a back-stack
 * listener calls onResume on the visible fragment so the screen uncovered by a pop refreshes
 * itself. Fragments use the public show, hide and set methods to adjust the bars. On creation it
 * opens the dashboard and starts push registration, which runs once per app version.
 */
package ca.valvinor.heathealth.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Commons;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.HeatAlert;
import ca.valvinor.heathealth.infrastructure.Preconditions;
import ca.valvinor.heathealth.services.AccountService;
import ca.valvinor.heathealth.services.DebugService;
import ca.valvinor.heathealth.services.LocationChangeListener;
import ca.valvinor.heathealth.services.ServiceLocator;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.concurrent.Callable;

public class MainActivity extends FragmentActivity implements TopLevelNavigator {
   private ViewGroup mBottomBar;
   private View mNoConnectionBar;
   private TextView mUpdateBar;
   private TextView mTitleView;
   private TextView mLocationLabel;
   private ImageView mInfoIcon;
   private ImageView mBackBarRightIcon;
   private RelativeLayout mActionBar;
   private View mBackBar;
   private Screen _currentScreen;
   /**
    * Created during field initialisation, so the same instance is added in onStart and removed in
    * onStop.
    */
   private final FragmentManager.OnBackStackChangedListener _backStackListener = createBackStackListener();
   private View.OnClickListener mSettingClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         SettingsFragment frag = new SettingsFragment();
         String tag = HeatAlertsInfoFragment.class.getSimpleName();      
         frag.show(getSupportFragmentManager(), tag);
      }
   };
   
   /**
    * The location dialog notifies the visible fragment, if it implements LocationChangeListener,
    * when the user picks a location.
    */
   private View.OnClickListener mLocationClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	
      	// set the flag to true, always update location
  			CacheHelper.getInstance(MainActivity.this.getApplicationContext() ).mIsLocationChanged = true;
         // The cache flag mIsLocationChanged is set to true just above, before the dialog opens,
         // on every tap.
         LocationFragment locFrag = new LocationFragment();
         
         Fragment currentFrag = getVisibleFragment();
         
         if (currentFrag instanceof LocationChangeListener) {
            locFrag.setLocationListener((LocationChangeListener) currentFrag);
         }
         
         String tag = HeatAlertsInfoFragment.class.getSimpleName();
         locFrag.show(getSupportFragmentManager(), tag);          
      }
   };
   private View _alertStripView;
   private TextView _alertStripTitleLabel;
   private TextView _alertStripDescriptionLabel;
   private HeatAlert _activeHeatAlert;
   private DebugService _debugService;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Registered first so navigation calls made through ServiceLocator reach this activity.
      ServiceLocator.registerTopLevelNavigator(this);
      _debugService = ServiceLocator.resolveDebugService();
      
      // hide action bar
      getActionBar().hide();
      // The content view has to be set before any findViewById below; all the bar fields depend on
      // it.
      setContentView(R.layout.main_screen);
            
      mActionBar = (RelativeLayout) findViewById(R.id.action_bar);
      mBottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
      
      mNoConnectionBar = mBottomBar.findViewById(R.id.no_connection_bar);
      mUpdateBar = (TextView) mBottomBar.findViewById(R.id.update_bar);
      mUpdateBar.setOnClickListener(new View.OnClickListener() {            
         @Override
         public void onClick(View v) {
            InfoDialogFragment frag = new InfoDialogFragment();
            String tag = InfoDialogFragment.class.getSimpleName();
           	frag.show(getSupportFragmentManager(), tag);         
         }
      });
         
      mBackBar = findViewById(R.id.back_action_bar);
      mBackBarRightIcon = (ImageView) mBackBar.findViewById(R.id.right_icon);
      mInfoIcon = (ImageView) mBackBar.findViewById(R.id.ic_info);
      mTitleView = (TextView) mBackBar.findViewById(R.id.back_actionbar_title);
      
      ImageView settingIcon = (ImageView) mActionBar.findViewById(R.id.settings);
      mLocationLabel = (TextView) mActionBar.findViewById(R.id.location_label);
      settingIcon.setOnClickListener(mSettingClickListener);
      mBackBarRightIcon.setOnClickListener(mSettingClickListener);    
      
      TextView dateView = (TextView) mActionBar.findViewById(R.id.date); 
      dateView.setText( Commons.getCurrentDate());
                
      ImageView leftIcon = (ImageView) mBackBar.findViewById(R.id.left_icon);
      leftIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });
         
      LinearLayout locationIcon = (LinearLayout) mActionBar.findViewById(R.id.location);
      locationIcon.setOnClickListener(mLocationClickListener);
      
      _alertStripView = this.findViewById(R.id.alertStripView);
      _alertStripTitleLabel = (TextView) this.findViewById(R.id.alertStripTitleLabel);
      _alertStripDescriptionLabel = (TextView) this.findViewById(R.id.alertStripDescriptionLabel);
      
      // The first screen goes in with replace and no back-stack entry, so pressing back on the
      // dashboard leaves the activity.
      navigateToScreen(Screen.Dashboard);
      registerForPushNotifications();
   }
   
   /**
    * Once per app version: gets a GCM registration id off the main thread and sends it to the
    * server. The id and version are stored only when the server took them, so a failure is retried
    * on the next start.
    */
   private void registerForPushNotifications() {
      final SharedPreferences preferences = getSharedPreferences(CacheHelper.SETTINGS, Context.MODE_PRIVATE);
      final int appVersion;
      try {
         // Reads this app's own versionCode; a missing own package is treated as an impossible
         // state and rethrown as unchecked.
         appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         throw new IllegalStateException(e);
      }
      
      // Skips registration only when an id is stored and the stored version equals the current
      // one. A new versionCode, or no id, triggers a fresh registration.
      if (preferences.contains(Constants.PreferencesGCMRegistrationID) && preferences.getInt(Constants.PreferencesAppVersion, 0) == appVersion) {
         return;
      }
      
      // The GCM register call is run on a background thread through Task.callInBackground.
      Task.callInBackground(new Callable<String>() {
         @Override
         public String call() throws Exception {
            return GoogleCloudMessaging.getInstance(getApplicationContext()).register(Constants.GCMSenderID);
         }
      }).onSuccessTask(new Continuation<String, Task<String>>() {
         @Override
         public Task<String> then(final Task<String> task) throws Exception {
            // Started from the UI thread, with no cancellation token so that it outlives the
            // activity; the id is handed on only when the server call succeeds.
            return new AccountService(getApplicationContext()).registerPushNotificationsToken(task.getResult(), null, MainActivity.this)
               .onSuccess(new Continuation<Object, String>() {
                  @Override
                  public String then(Task<Object> ignored) throws Exception {
                     return task.getResult();
                  }
               });
         }
      }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<String, Object>() {
         @Override
         public Object then(Task<String> task) throws Exception {
            // A fault at any step of the chain ends up here and is only logged. Nothing is stored,
            // so the check above fails again on the next start.
            if (task.isFaulted()) {
               WLog.e(Constants.LogTag, String.format("Push registration failed: %s (MainActivity::registerForPushNotifications)", task.getError()));
            } else if (!task.isCancelled()) {
               // commit() writes synchronously; the id and version are stored together, so the
               // skip check sees both or neither.
               preferences.edit().putString(Constants.PreferencesGCMRegistrationID, task.getResult())
                  .putInt(Constants.PreferencesAppVersion, appVersion).commit();
            }
            return null;
         }
      });
   }
   
   @Override
   protected void onStart() {
      super.onStart();
      // The listener is active only while the activity is started.
      getSupportFragmentManager().addOnBackStackChangedListener( _backStackListener );
   }

   @Override
   protected void onStop() {
      getSupportFragmentManager().removeOnBackStackChangedListener( _backStackListener );
      super.onStop();
   }
   
   private FragmentManager.OnBackStackChangedListener createBackStackListener() {
      FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
         public void onBackStackChanged() {
            
            FragmentManager manager = getSupportFragmentManager();
            
            if (manager != null) {
                // Gets the top visible fragment after a push or pop and re-runs its onResume.
                Fragment vfrag = getVisibleFragment();
                vfrag.onResume();
            }
         }
      };
      
      return result;
   }
   
   public void displayBottomBar(boolean show) {
      if (show)
         mBottomBar.setVisibility(View.VISIBLE);
      else
         mBottomBar.setVisibility(View.GONE);
   }

    /**
     * Shows either the no-connection bar or the update bar, never both. It returns without effect
     * while the views are still unbound.
     */
    public void displayNoConnection(boolean show) {
        if( mNoConnectionBar == null ||  mUpdateBar == null )
            return;
        if (show) {
            mNoConnectionBar.setVisibility(View.VISIBLE);
            mUpdateBar.setVisibility(View.GONE);
        } else {
            mNoConnectionBar.setVisibility(View.GONE);
            mUpdateBar.setVisibility(View.VISIBLE);
        }
    }
   
   /**
    * Returns the bar so fragments can set its text; it is null before onCreate binds it.
    */
   public TextView getBottomUpdateBar() {
      return mUpdateBar;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Home acts like the back key; the settings item is consumed without any action here.
      switch (item.getItemId()) {
         // Respond to the action bar's Up/Home button
         case android.R.id.home:
            onBackPressed();
            return true;
         case R.id.action_settings:
            return true;
      }
      
       return super.onOptionsItemSelected(item);
   }
   
   @Override
   public void navigateToScreen(Screen screen) {
   	navigateToScreen(screen, null);
   }
   
   @Override
   public void navigateToScreen(Screen screen, Object data) {
      // Throws for a null screen before a transaction is started.
      Preconditions.shouldNotBeNull(screen, "screen");

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      
      // The dashboard replaces everything in the container. Every other screen is added on top,
      // and the previous fragment stays underneath.
      if (screen == Screen.Dashboard) {
         Fragment screenFragment = new DashboardFragment();
         transaction.replace(R.id.mainContentContainer, screenFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
      }
      else {
         Fragment screenFragment;
         
         // Screen values without a case here (AirQualityInfo, HeatAlertStatistics, Settings) reach
         // default and throw.
         switch (screen) {
            case Dashboard:
               screenFragment = new DashboardFragment();
               break;
            case Weather:
               screenFragment = new WeatherFragment();
               break;
            case AirQuality:
               screenFragment = new AirQualityFragment();
               break;
            case HeatAlertInfo:
               screenFragment = new HeatAlertsSubscriptionFragment();
               break;
            case TipCategories:
               screenFragment = new TipCategoriesFragment();
               break;
            case Tips:
               // Tips needs a String category code, passed to TipsFragment as the "categoryCode"
               // argument. Null data fails the precondition, and any other type throws
               // IllegalArgumentException.
               Preconditions.shouldNotBeNull(data, "data");
               
               if (!(data instanceof String)) {
                  throw new IllegalArgumentException(String.format("Passed in data should be a String representing 'category code' but was %s",
                     data.getClass().toString()));
               }
               
               String categoryCode = (String) data;
               screenFragment = new TipsFragment();
               // attach category code as parameter
               Bundle arguments = new Bundle();
               arguments.putString("categoryCode", categoryCode);
               screenFragment.setArguments(arguments);
               break;
            // A null map fragment shows a toast and returns before the transaction is committed
            // and before _currentScreen changes.
            case Map:
               screenFragment = getMapFragment();
               
               if (screenFragment == null) {
                  Toast.makeText(this, "Sorry, we cannot display the map on this device.", Toast.LENGTH_LONG).show();
                  return;
               }
               break;
            default:
               throw new UnsupportedOperationException(String.format("Unknown screen: %s", screen));
         }
         
         // addToBackStack lets back remove just this screen and reveal the one below, which
         // triggers the back-stack listener.
         transaction.addToBackStack(null).add(R.id.mainContentContainer, screenFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
      }
      
      // Updated only after a commit; the Map early return leaves the previous value.
      _currentScreen = screen;
   }
   
   /**
    * Checked in order: OpenStreetMap first, then Amazon maps, and otherwise the Google-based
    * MapFragment.
    */
   private AppFragment getMapFragment() {
      AppFragment fragment;
      
      if (Commons.useOpenStreetMap(getApplicationContext())) {
         //This device doesn't have Google play services.
         fragment = new BlackberryMapFragment();
      }
      else if (Commons.checkForAmazonMaps(getApplicationContext())) {
          Log.d(Constants.LogTag, "Using Amazon map");
         //We are on an Amazon device.
         fragment = new AmazonMapFragment();
      }
      else {
          Log.d(Constants.LogTag, "Using google map");
         //We are probably on a google device.
         fragment = new MapFragment();
      }
      
      return fragment;
   }
   
   public ImageView getBackBarIcon() {
      return mBackBarRightIcon;
   }

   public ImageView getInfoIcon() {
      return mInfoIcon;
   }   
   
   /**
    * The show and hide methods below only switch visibility; showInfoBar and showRightIcon make
    * the info icon and the right icon exclusive.
    */
   public void showBackBar() {  
      mBackBar.setVisibility(View.VISIBLE);
   }
   
   public void showInfoBar() {
      mInfoIcon.setVisibility(View.VISIBLE);
      mBackBarRightIcon.setVisibility(View.GONE);
   }
   
   public void showRightIcon() {
      mInfoIcon.setVisibility(View.GONE);
      mBackBarRightIcon.setVisibility(View.VISIBLE);
   }
   
   public void hideBackBar() {  
      mBackBar.setVisibility(View.GONE);
   }
   
   public void hideActionBar() {  
      mActionBar.setVisibility(View.GONE);
   }
   
   public void showActionBar() {  
      mActionBar.setVisibility(View.VISIBLE);
   }

   public void setActionBarTitle(String text) {     
      mTitleView.setText(text);
   }
   
   public void setLocationLabel(String text) {      
      mLocationLabel.setText(text);
   }
   
   /**
    * Scans from the end of the fragment manager's list, the most recently added fragment, and
    * returns the first one that is non-null and visible. It returns null when none is visible,
    * which happens for an empty list too.
    */
   public Fragment getVisibleFragment(){
    FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
    List<Fragment> fragments = fragmentManager.getFragments();
    
   
    int fragSize = fragments.size();    
    // search from the most recently added fragment
    for(int i = fragSize - 1; i >= 0 ; i --) {
    	
    	Fragment fragment = fragments.get(i);
        // The fragment manager's list can contain null entries, so each entry is null-checked
        // before isVisible.
        if( fragment!=null && fragment.isVisible() )
        {
        	return fragment;
        }
        	
    }
    return null;
   }
}
