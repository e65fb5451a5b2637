/*
 * Shows the user alerts held in RadarDatabase's extra POI list in a pull-to-refresh list. Pulling
 * asks GPSTracker to request alerts. When the "GPSUserAlertsUpdatedMessage" local broadcast
 * arrives, a new adapter re-reads the list and the refresh spinner stops. The receiver lives from
 * onViewCreated to onDestroyView, matching the views it touches. An empty list shows one
 * placeholder cell, and tapping a real alert pushes its detail fragment onto the host.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.AlertDetailFragment;

import java.util.ArrayList;

public class UserAlertsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	SwipeRefreshLayout swipeLayout;
	ListView list;

	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Dereferences GPSTracker.instance without a check; the refreshed alerts come back
			// later through alertsUpdateReceiver.
			GPSTracker.instance.requestAlerts();
		}
	};



	BroadcastReceiver alertsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("UserAlerts", "onUserAlertsUpdated");
			// A new adapter is set rather than notifying the old one, because the adapter copies
			// the list reference only in its constructor.
			list.setAdapter(new AlertsAdapter());
			swipeLayout.setRefreshing(false);
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_alerts, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(refreshListener);

		list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(new AlertsAdapter());
		list.setOnItemClickListener(this);

		// Registered after list and swipeLayout are assigned, since the receiver uses both.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertsUpdateReceiver,new IntentFilter("GPSUserAlertsUpdatedMessage"));

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering here stops broadcasts from reaching views that no longer exist.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertsUpdateReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<Alert> alertList = RadarDatabase.getInstance().getExtraPois();
		// When the list is empty, the only row is the placeholder, so tapping it does nothing.
		if(!alertList.isEmpty()){
			Alert a = alertList.get(position);
			getHostFragment().pushFragment(AlertDetailFragment.newInstance(a));
		}
	}

	/**
	 * Takes the alert list from RadarDatabase once, at construction; later changes show up only
	 * through a new adapter.
	 */
	private class AlertsAdapter extends BaseAdapter {

		LayoutInflater inflater;

		ArrayList<Alert> alerts;

		public AlertsAdapter(){
			inflater = LayoutInflater.from(getContext());
			alerts = RadarDatabase.getInstance().getExtraPois();
		}

		@Override
		public int getCount() {
			// An empty list still yields one row for the placeholder: 0 alerts gives count 1 of
			// type 0, and 3 alerts give count 3, all of type 1.
			return alerts.isEmpty() ? 1 : alerts.size();
		}

		@Override
		public Object getItem(int position) {
			return alerts.isEmpty() ? null : alerts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make ListView recycle placeholder and alert cells separately, so
			// convertView normally already has the right class.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return alerts.isEmpty() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View cell;
			int type = getItemViewType(position);

			if(type == 0 ) {// no alerts cell
				cell = convertView == null ? inflater.inflate(R.layout.no_user_alerts_cell, parent, false) : convertView;
			} else {
				AlertCellView view;

				if(convertView == null){
					view = new AlertCellView(getContext());
				} else {
					cell = convertView;
					try {
						view = (AlertCellView) cell;
					} catch (ClassCastException e){
						Crashlytics.logException(e);
						view = new AlertCellView(getContext());
					}
				}

				view.bind(alerts.get(position));
				cell = view;
			}

			return cell;
		}
	}

	private class AlertCellView extends LinearLayout {

		private View content;
		private ImageView iconView;
		private TextView addressLabel;
		private TextView timeLabel;
		private TextView distanceLabel;
		private TextView textLabel;


		public AlertCellView(Context context) {
			super(context);

			LayoutInflater.from(context).inflate(R.layout.user_alert_cell, this, true);

			content = findViewById(R.id.content);
			distanceLabel = (TextView) findViewById(R.id.alertDistanceLabel);
			timeLabel = (TextView) findViewById(R.id.alertTimeLabel);
			iconView = (ImageView) findViewById(R.id.alertIconView);
			addressLabel = (TextView) findViewById(R.id.alertAddressLabel);
			textLabel = (TextView) findViewById(R.id.alertTextLabel);
		}

		public void bind(Alert a){

			// The icon resource is looked up by name, so nameIndex 3 resolves the drawable named
			// "bt_alert3".
			String alertName = StringUtils.format("bt_alert%d",a.nameIndex);
			iconView.setImageResource(RadarApp.getInstance().getDrawableId(alertName));

			addressLabel.setText(a.label);
			timeLabel.setText(getTimeText(a));
			textLabel.setText(a.details);

			// Distance is shown only when the tracker exists and has a location; otherwise the
			// label shows "-".
			if(GPSTracker.instance != null && GPSTracker.instance.lastLocation != null){
				double distance = a.distanceTo(GPSTracker.instance.lastLocation);
				distanceLabel.setText(RadarDatabase.getInstance().formatDistance(distance));
			} else {
				distanceLabel.setText("-");
			}

			// Band 0 is treated as band 1, and band n picks colorSteps[n - 1] (band 2 uses
			// colorSteps[1]), so bands must lie between 1 and colorSteps.length.
			int distanceBand = a.distanceBand == 0 ? 1 : a.distanceBand;
			int color = RadarDatabase.colorSteps[distanceBand - 1];
			// MULTIPLY tints the background's current state drawable with the band color.
			content.getBackground().getCurrent().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}


		String getTimeText(Alert a) {
			// One hour and 5 minutes uses the hours-and-minutes format with (1, 5); 0 hours and 12
			// minutes uses the minutes-only format with 12.
			if(a.time.hours != 0) {
				return getContext().getString(R.string.alert_time_hhmm_fmt, a.time.hours, a.time.minutes);
			}
			return getContext().getString(R.string.alert_time_mm_fmt, a.time.minutes);
		}

	}

}
