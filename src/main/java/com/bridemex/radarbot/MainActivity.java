/*
 * Hosts the main tabbed screen: a ViewPager driven by TabPagerAdapter and a TabLayout, both fed
 * from the shared tabs list, which loadBannerAd rebuilds from settings and flags and re-selects.
 * On creation it starts crash reporting, sets up billing through checkPurchases and, on a fresh
 * launch, runs the update check; each resume starts the tracker service, shows the tutorial on
 * first run or else handles FCM gift data. As a StoreListener it turns billing callbacks into the
 * pro-upgrade flag. Back presses reach the current tab's fragment first, then an exit dialog whose
 * choices depend on background GPS.
 */
package com.bridemex.radarbot;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.radar.germany.R;
import com.bridemex.billing.StoreManager;
import com.bridemex.billing.util.BillingResult;
import com.bridemex.billing.util.Purchase;
import com.bridemex.radarbot.firebaseNotification.FirebaseEventHelper;
import com.bridemex.radarbot.recorder.RecorderFragment;
import com.bridemex.ui.Toaster;

import io.fabric.sdk.android.Fabric;

import org.codechimp.apprater.AppRater;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements StoreManager.StoreListener {

    /**
     * Set in onCreate and cleared in onDestroy, so refreshBanner does nothing while no instance
     * exists.
     */
    static public MainActivity instance;

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    private final TabItem radarsTab = new TabItem(  1,
                                                    R.string.tab_radars_name,
                                                    R.drawable.tab_radars_icon );

    private final TabItem alertsTab = new TabItem(  2,
                                                    R.string.tab_alerts_name,
                                                    R.drawable.tab_alerts_icon );

    private final TabItem recorderTab = new TabItem(  3,
            R.string.tab_recorder_name,
            R.drawable.tab_recorder_icon );

    private final TabItem camerasTab = new TabItem( 4,
                                                    R.string.tab_cameras_name,
                                                    R.drawable.tab_cameras_icon );

    private final TabItem settingsTab = new TabItem( 5,
                                                     R.string.tab_settings_name,
                                                     R.drawable.tab_settings_icon );

    /**
     * Ordered list of visible tabs; index i here matches pager page i and TabLayout tab i. It
     * stays empty until loadBannerAd fills it, and the adapter's page count is its size.
     */
    ArrayList<TabItem> tabs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with( this, new Crashlytics() );
        setContentView(R.layout.main);
        // Stored before loadBannerAd, so refreshBanner can reach this activity from then on.
        instance = this;

        RadarHelper.setKeepScreenOn(Settings2.getInstance().screenMode);

        Toaster.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        viewPager = findViewById(R.id.view_pager);
        // With at most five tabs, a limit of 6 pages on each side keeps every page's fragment
        // alive. For example, from the first tab the fourth page away is still kept.
        viewPager.setOffscreenPageLimit(6);
        // The adapter must be set before loadBannerAd, which calls notifyDataSetChanged on it.
        viewPager.setAdapter(pagerAdapter = new TabPagerAdapter(getSupportFragmentManager()));

        tabLayout = findViewById(R.id.tab_layout);
        // autoRefresh is false, so the TabLayout won't rebuild tabs from the adapter when the data
        // changes; loadBannerAd builds the tab views itself.
        tabLayout.setupWithViewPager(viewPager, false);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Despite its name, this builds the tabs list and the tab views for the first time.
        loadBannerAd();

        StoreManager.addListener( this );
        // The StoreListener must be registered before this, because setup results arrive through
        // onResult.
        checkPurchases();

        // Only on a fresh launch, not when the activity is recreated from saved state.
        if( savedInstanceState == null )
        {
            RadarHelper.checkUpdateAndRun(this, new Runnable() {
                @Override
                public void run() {
                    AppRater.app_launched(MainActivity.this);
                }
            });
        }

        RadarHelper.setAlertVolumeToMax();

        // Gifts are handed out only to users who already have the pro upgrade.
        if( RadarHelper.isProUpgraded() ) applyGiftPolicy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume read the FCM bundle from the newest launch intent.
        setIntent( intent );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if( GPSTracker.instance != null ) GPSTracker.instance.clearFirstFix();

        StoreManager.removeListener( this );
        // Cleared last, after the listener is removed.
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        String userId = FirebaseInstanceId.getInstance().getToken();
        Log.d("Firebase", "Token available: " + (userId != null));

        invalidateOptionsMenu();

        Settings2 settings = Settings2.getInstance();

        // Actualizar overlay según el permiso actual
        if( settings.showOverlay ) {
            // Runs only while the overlay is on, so it can switch it off when the permission is
            // gone but never switches it on.
            settings.showOverlay = RadarHelper.canDrawOverlay();
            settings.save();
        }

        // Iniciar servicio de GPSTracker
        try {
            // Started on every resume; failures are only logged so the screen still opens.
            ComponentName  cn = RadarApp.startTracker(this);
            if( cn != null )    Log.d( "APP", "Init service OK" );
            else                Log.d( "APP", "Init service ERROR" );
        }
        catch ( Exception e ){
            e.printStackTrace();
        }

        BaseActivity activity = BaseActivity.current();
        final String SHARE_TUTORIAL = "TUTORIAL";
        final String IS_SHOW_TUTORIAL = "isShowTutorial";
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARE_TUTORIAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is saved before the remote check, so the tutorial gets at most one chance: on
        // the first resume only, whether or not RemoteConfig allows it.
        if (!sharedPreferences.getBoolean(IS_SHOW_TUTORIAL, false)) {
            editor.putBoolean(IS_SHOW_TUTORIAL, true);
            editor.commit();

            if( RemoteConfig.shouldShowTutorial() ) {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivityForResult(intent, 0);
            }
        }
        else
        {
            // Notification data is handled only on resumes after the first-run tutorial check.
            Bundle data = getIntent().getBundleExtra("com.bridemex.radarbot_free.FCM_DATA");
            if(data != null) handleNotificationData(data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        AudioManager audioManager = (AudioManager) current().getSystemService(Context.AUDIO_SERVICE);
        // Volume keys adjust the alert stream rather than the default one, and return true to
        // consume the key.
        int type = RadarHelper.getAlertStreamType();

        switch( keyCode )
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(type, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(type, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {

        // Allow fragment to handle back button first.
        TabItem currentTab = tabs.get( viewPager.getCurrentItem() );
        // A fragment that implements BackPressHandler and returns true consumes the press, for
        // example to go back inside its own navigation.
        Fragment fragment = currentTab.fragment;
        if( fragment instanceof BackPressHandler )
        {
            if( ((BackPressHandler) fragment).onBackPressed() )
                return;
        }

        Settings2 settings = Settings2.getInstance();
        if( settings.backgroundGps )
        {
            // With background GPS on, either choice leaves the screen: accept keeps the tracker
            // running, while the negative button stops it first.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_exit)
                    .setMessage(R.string.text_exit_gps)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.stop_radarbot, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RadarApp.stopTracker(MainActivity.this);
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .create().show();
        }
        else
        {
            // Without background GPS, "no" only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_exit)
                    .setMessage(R.string.text_exit_no_gps)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create().show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabsForOrientation();
    }


    private void updateTabsForOrientation() {
        Log.d("TABS", "checkTabsOrientation");

        Configuration config = getResources().getConfiguration();
        // Titles show in portrait and are cleared in landscape, leaving only the icons.
        boolean titlesEnabled = config.orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Tab i matches tabs entry i because loadBannerAd adds both in the same order.
        for( int i = tabLayout.getTabCount() - 1; i >= 0; i-- )
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if( titlesEnabled )
                tab.setText(tabs.get(i).titleRes);
            else
                tab.setText(null);
        }
    }

    /**
     * Describes one tab. tabId is a stable identity independent of position, and fragment holds
     * the page's current fragment, filled in by the adapter.
     */
    private static class TabItem {
        int tabId;
        int titleRes;
        int iconRes;
        Fragment fragment;

        public TabItem( int fragmentId, int titleRes, int iconRes )
        {
            this.tabId = fragmentId;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Keys fragments by tabId instead of position, so pages keep their fragments when tabs are
     * added or removed.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            TabItem tabItem = tabs.get(position);
            // The base class may return a fragment already held by the FragmentManager without
            // calling getItem, so recording it here keeps TabItem.fragment right after recreation.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            tabItem.fragment = fragment;
            return fragment;
        }

        @Override
        public Fragment getItem( int position )
        {
            TabItem tabItem = tabs.get(position);

            // Chooses the fragment class by tabId, not position; for example, id 4 (cameras)
            // creates a StartFragment.
            switch( tabItem.tabId )
            {
                case 4:
                    tabItem.fragment = new StartFragment();
                    break;

                case 1:
                    tabItem.fragment = new RadarFragment();
                    break;

                case 5:
                    tabItem.fragment = new SettingsActivity();
                    break;

                case 2:
                    tabItem.fragment = new UserAlertsActivity();
                    break;

                case 3:
                    tabItem.fragment = new RecorderFragment();
                    break;
            }

            Log.d( "TABS", String.format("getItem( %d ): %d -> %s",
                                          position, tabItem.tabId, tabItem.fragment.getClass().getSimpleName()) );
            return tabItem.fragment;
        }

        @Override
        public int getItemPosition(Object item )
        {
            // Scans for this exact fragment object. If it is not in tabs, it returns
            // POSITION_NONE, so the pager removes pages of tabs dropped by loadBannerAd.
            int i = tabs.size() - 1;
            while( i >= 0 && tabs.get(i).fragment != item ) {
                i--;
            }

            if( i == -1 ) i = POSITION_NONE;
            Log.d("TABS", String.format("getItemPosition( %s ) -> %d",
                                         item.getClass().getSimpleName(), i ));
            return i;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public long getItemId( int position )
        {
            // Used by FragmentPagerAdapter to tag fragments. Without the alerts tab, the recorder
            // moves from position 2 to 1 but keeps id 3, so its existing fragment is reused.
            return tabs.get(position).tabId;
        }
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d( "TAB", "onTabSelected" );
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        // Tapping the selected tab again pops a NavigationFragment back to its root.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Log.d( "TAB", "onTabReselected" );
            Fragment fragment = tabs.get(tab.getPosition()).fragment;
            if( fragment != null &&  fragment instanceof NavigationFragment ) {
                ((NavigationFragment) fragment).popToRoot();
            }
        }
    };

    private void checkPurchases()
    {
        // Setup happens once per process. The SKU list is set before initialize, and the results
        // are handled in onResult.
        if( !StoreManager.isSetupDone() )
        {
            ArrayList<String> inAppSkus = new ArrayList<>();
            inAppSkus.add( getString(R.string.sku_pro_upgrade) );
            StoreManager.setSkus( inAppSkus );
            StoreManager.initialize( current(), getString(R.string.app_public_key) );
        }
    }

    /**
     * Returns true for any GIFT payload, even when giveGift refuses; the alert appears only when
     * the gift is granted.
     */
    public boolean handleNotificationData( Bundle payload )
    {
        boolean isFirebaseEvent = false;

        String type = FirebaseEventHelper.getType(payload);
        if( type != null && "GIFT".equals(type) )
        {
            String gift = FirebaseEventHelper.getGiftId(payload);
            if( FirebaseEventHelper.giveGift(this, gift) ) showGiftAlert(gift);
            isFirebaseEvent = true;
        }

        return isFirebaseEvent;
    }

    private void applyGiftPolicy()
    {
        // With no policy nothing happens and nothing is logged. An unknown policy is logged but
        // grants no gift.
        String giftPolicy = RemoteConfig.getGiftPolicy();
        if( giftPolicy != null )
        {
            FirebaseEventHelper.logEvent(this, "gift_policy_set");
            switch( giftPolicy )
            {
                case "gift_all":
                    FirebaseEventHelper.giveGift(this, "gift_background_alerts");
                    FirebaseEventHelper.giveGift(this, "gift_free_updates");
                    FirebaseEventHelper.giveGift(this, "gift_night_themes");
                    break;

                case "gift_likelychurn_type_A":
                    // Churn-based policies grant gifts only when RemoteConfig.willChurn() is true.
                    // Type A grants one gift, type B grants two.
                    if( RemoteConfig.willChurn() )
                        FirebaseEventHelper.giveGift(this, "gift_night_themes");
                    break;

                case "gift_likelychurn_type_B":
                    if( RemoteConfig.willChurn() ) {
                        FirebaseEventHelper.giveGift(this, "gift_night_themes");
                        FirebaseEventHelper.giveGift(this, "gift_background_alerts");
                    }
                    break;
            }
        }
    }

    private void showGiftAlert(final String gift)
    {
        // Posted to the UI thread so a dialog can be built whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString( R.string.gift_alert_title );
                // The message resource name comes from the gift id, for example
                // "gift_night_themes" becomes "gift_night_themes_message".
                String message = getStringByName( gift + "_message" );

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle( title )
                        .setIcon( R.drawable.regalobot )
                        .setMessage( message )
                        .setPositiveButton(R.string.ok, null )
                        .show();
            }
        });
    }

    private String getStringByName( String name )
    {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        // getIdentifier returns 0 for an unknown name, and that maps to null here.
        return resId != 0 ? getString(resId) : null;
    }

    // ****************************************************
    //  onActivityResult callback
    // ****************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch( requestCode )
        {
            // Uses the same request code 4000 as GoProActivity's purchase.
            case 4000:
                StoreManager.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // ****************************************************
    //  onStoreEvent callback
    // ****************************************************

    @Override
    public void onResult(int requestCode, BillingResult result, Object data) {
        Log.d("onStoreEvent", result.toString());
        final String SKU_UPGRADE = getString(R.string.sku_pro_upgrade);

        // The setup result (1), when successful, triggers queryInventory. The inventory result (2)
        // sets the pro flag when the upgrade SKU is owned. A purchase (3) shows the dialog.
        switch( requestCode )
        {
            // Configuración terminada
            case 1:
                if( result.isSuccess() )
                    StoreManager.queryInventory();
                break;

            // Inventario consultado
            case 2:
                if( result.isSuccess() && StoreManager.getInventory().hasPurchase( SKU_UPGRADE ) )
                    RadarHelper.setProUpgraded(true);
                break;

            // Compra finalizada
            case 3:
                // Both this activity and GoProActivity listen for code 3. Here the extra
                // isCurrent() check means the dialog shows only when this activity is current; the
                // pro flag is also set only then.
                if( result.isSuccess() && isCurrent() )
                {
                    final Purchase p = (Purchase)data;
                    if( p != null )
                    {
                        if( p.getSku().equals(SKU_UPGRADE) )
                        {
                            RadarHelper.setProUpgraded(true);

                            new AlertDialog.Builder(this)
                                    .setTitle( R.string.congratulation )
                                    .setMessage( R.string.message_buy_full )
                                    .setPositiveButton( R.string.ok, null )
                                    .show();
                        }
                    }
                }
                break;
        }
    }

    // ****************************************************
    //  loadBannerAd
    // ****************************************************

    static public void refreshBanner()
    {
        // Rebuilds the tabs only if the activity still exists.
        if( instance != null )
            instance.loadBannerAd();
    }

    public void loadBannerAd()
    {
        boolean titlesEnabled = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // The selected tab is remembered by tabId, because its position may change when the list
        // is rebuilt.
        int prevSelected = tabLayout.getSelectedTabPosition();
        int prevTabId = -1;

        if( prevSelected >= 0 && prevSelected < tabs.size() )
            prevTabId = tabs.get(prevSelected).tabId;

        // Radars, recorder and settings always appear. Alerts appears when filterEnabled[11] is
        // set, and cameras appears when RadarHelper.suppressed is true. With both, the order is
        // ids 1, 2, 3, 4, 5.
        tabs.clear();
        tabs.add( radarsTab );

        if( Settings2.getInstance().filterEnabled[11] )
            tabs.add( alertsTab );

        tabs.add( recorderTab );

        if( RadarHelper.suppressed )
            tabs.add( camerasTab );

        tabs.add( settingsTab );
        // Must run after the list is rebuilt, so getCount and getItemPosition see the new tabs.
        pagerAdapter.notifyDataSetChanged();

        tabLayout.removeAllTabs();
        for( int i = 0; i < tabs.size(); i++ )
        {
            TabLayout.Tab tab = tabLayout.newTab();
            TabItem item = tabs.get(i);
            // The custom view is set before text and icon, so those are applied to it.
            tab.setCustomView(R.layout.app_tab_layout);

            if( titlesEnabled )
                tab.setText(item.titleRes);

            tab.setIcon(item.iconRes);
            // Passing false stops each tab from being selected as it is added; one selection is
            // made below.
            tabLayout.addTab( tab, false );
        }

        // Volver a seleccionar la pestaña que estaba activa
        int tabIndex = 0;
        // If the previously selected tab was removed, the first tab (radars) is selected instead.
        if( prevTabId != -1 )
        {
            for( int i = 0; i < tabs.size(); i++ )
                if( tabs.get(i).tabId == prevTabId )
                    tabIndex = i;
        }

        TabLayout.Tab selected =  tabLayout.getTabAt( tabIndex );
        if( selected != null ) {
            selected.select();
        }
    }
}
