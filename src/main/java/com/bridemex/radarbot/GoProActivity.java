/*
 * Shows the pro-version screen and runs the in-app purchase of the upgrade SKU. One button opens
 * the full-version URL; the other logs an analytics event and, if the store is ready, starts the
 * purchase with request code 4000. The store's activity result comes back through onActivityResult
 * to StoreManager, which reports to onResult through the listener registered in onCreate and
 * removed in onDestroy. A successful code-3 result for the upgrade SKU sets the pro flag and shows
 * a dialog that closes the screen when dismissed.
 */
package com.bridemex.radarbot;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.radar.germany.R;
import com.bridemex.billing.StoreManager;
import com.bridemex.billing.util.BillingResult;
import com.bridemex.billing.util.Purchase;

public class GoProActivity extends BaseActivity implements StoreManager.StoreListener {

    private static final String TAG = GoProActivity.class.getSimpleName();

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_version);

        // Configurar botón para descarga
        findViewById(R.id.downloadProButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-version address from the string resource with ACTION_VIEW, so the
                // system picks the app that handles it.
                Intent browse = new Intent(Intent.ACTION_VIEW);
                browse.setData(Uri.parse(getString(R.string.url_full_version)));
                startActivity( browse );
            }
        });

        // Configurar boton de venta
        findViewById(R.id.updateToProButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics ff = FirebaseAnalytics.getInstance( RadarApp.getAppContext() );
                if( ff != null ) ff.logEvent("click_buy_pro", null);

                // If the store isn't ready, the click only logs the analytics event and nothing
                // else happens.
                if( StoreManager.isReady() )
                {
                    // Paired with releaseWindowFlag at the top of onResult.
                    holdWindowFlag();

                    // Must match the case in onActivityResult, or the purchase result is never
                    // forwarded to StoreManager.
                    final int REQUEST_CODE = 4000;
                    StoreManager.purchase(getString(R.string.sku_pro_upgrade), GoProActivity.this, REQUEST_CODE);
                }
            }
        });

        // Ocultar items según políticas de regalos
        if( AppFeatures.isFeatureEnabled(this, "gift_background_alerts") )
            findViewById(R.id.backgroundAlertsLayout).setVisibility(View.GONE);

        if( AppFeatures.isFeatureEnabled(this, "gift_night_themes") )
            findViewById(R.id.nightThemesLayout).setVisibility(View.GONE);

        if( AppFeatures.isFeatureEnabled(this, "gift_free_updates") )
            findViewById(R.id.freeUpdatesLayout).setVisibility(View.GONE);

        StoreManager.addListener(this);

        FirebaseAnalytics ff = FirebaseAnalytics.getInstance( this );
        if( ff != null ) ff.logEvent("showGoProActivity", null);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        StoreManager.removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch( requestCode )
        {
            case 4000:
                StoreManager.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResult(int requestCode, BillingResult result, Object data) {
        Log.d(TAG, result.toString());
        // Runs for every result code, including codes this screen never started.
        releaseWindowFlag();

        final String SKU_UPGRADE = getString(R.string.sku_pro_upgrade);

        switch( requestCode )
        {
            // Compra finalizada
            case 3:
                if( result.isSuccess() )
                {
                    Purchase p = (Purchase)data;
                    if( p != null )
                    {
                        // Purchases of other SKUs are ignored here.
                        if( p.getSku().equals(SKU_UPGRADE) )
                        {
                            RadarHelper.setProUpgraded(true);

                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.congratulation)
                                    .setMessage(R.string.message_buy_full)
                                    .setPositiveButton(R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Closing the dialog any way at all, not only with OK,
                                            // finishes this screen.
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                break;
        }
    }
}
