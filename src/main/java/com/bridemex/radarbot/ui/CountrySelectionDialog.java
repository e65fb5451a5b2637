/*
 * Modal dialog that lets the user pick the map country from a spinner and reports the result to a
 * SelectionListener when it closes. onCreate preselects the saved map country, or the device's
 * current country when no saved one matches. In that no-default case it also hides Cancel and
 * blocks dismissal by back or outside taps. Accept records the spinner position before dismissing,
 * while Cancel dismisses with the preselected index. onDismiss then passes that index, and whether
 * its country code differs from the code saved when the dialog opened, to the listener.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.radar.germany.R;
import com.bridemex.radarbot.RadarHelper;
import com.bridemex.radarbot.Settings2;
import com.bridemex.radarbot.alert.Country;

public class CountrySelectionDialog extends Dialog implements DialogInterface.OnDismissListener {

    public interface SelectionListener {
        void onSelectionChanged(int countryIndex, boolean changed);
    }

    private String originalCountryCode;
    /**
     * Listener notified in onDismiss; show assigns it before the dialog opens.
     */
    private SelectionListener alertFragment;

    private AppCompatSpinner countrySpinner;
    private AppCompatButton acceptButton, cancelButton;
    /**
     * Index into RadarHelper.getCountries(); it starts at the preselected country and only Accept
     * overwrites it.
     */
    private int selectedIndex;

    /**
     * Private, so a dialog can only come from show, which also attaches the listener.
     */
    private CountrySelectionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this precedes
        // setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_selection_dialog);

        countrySpinner = (AppCompatSpinner) findViewById(R.id.country_spinner);
        acceptButton = (AppCompatButton) findViewById(R.id.accept_button);
        cancelButton = (AppCompatButton) findViewById(R.id.cancel_button);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);

        // Check if there is a default country selected
        String mapCountry = originalCountryCode = Settings2.getMapCountry();
        // -1 means the saved code matched no entry, which triggers the fallback and the no-cancel
        // mode below.
        selectedIndex = RadarHelper.getCountryIndex(mapCountry);
        boolean hasDefaultCountry = selectedIndex != -1;
        if (!hasDefaultCountry)
            selectedIndex = RadarHelper.getCountryIndex(RadarHelper.getCurrentCountry());

        for (Country c : RadarHelper.getCountries())
            adapter.add(c.name);
        countrySpinner.setAdapter(adapter);
        // When neither lookup found a country, the spinner stays on its first item.
        if (selectedIndex != -1)
            countrySpinner.setSelection(selectedIndex);

        // Disable cancel if no default country has been selected
        if (!hasDefaultCountry) {
            cancelButton.setVisibility(View.GONE);
            setCancelable(false);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Accept copies the spinner position; if the user changes the spinner and
                // then cancels, that choice is discarded.
                selectedIndex = countrySpinner.getSelectedItemPosition();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(this);
    }

    public static void show(Context context, SelectionListener listener) {
        CountrySelectionDialog dialog = new CountrySelectionDialog(context);
        dialog.alertFragment = listener;
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (alertFragment != null) {
            // Cancel is only shown when a default country existed, so cancelling reports that
            // country's own index with changed false.
            String countryCode = RadarHelper.getCountries()[selectedIndex].code;
            alertFragment.onSelectionChanged(selectedIndex, !countryCode.equals(originalCountryCode));
        }
    }
}
