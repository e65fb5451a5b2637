/*
 * Holds one warning at a fixed position and caches its distance to the user. A temporal warning
 * (type 11) is built from a code, a name index, an "hh:mm:ss" time and details. Any other warning
 * is built from a type, a speed limit and a label. Type and image data come from RadarDatabase
 * through getInfo. The title, description and warning-text methods each branch on type 11:
 * temporal warnings use the name from the resource array or the details, and the others use the
 * type's display name plus the speed limit.
 */
package com.bridemex.radarbot.alert;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.Log;

import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.RadarApp;

/**
 * Represent a warning in some distance.
 * 
 * 
 */
public class Alert {
	public int type;
	public String label;
	public double latitude;
	public double longitude;
	public int speedLimit;
	public boolean active;
	public Location location;

	public int code;
	public int nameIndex;
	public String details;
	public Time time;

	Location lastLocation;
	double distance;
	public int distanceBand;

	/**
	 * Represent the time (h, m, s) of a temporal warning
	 */
	public class Time {
		public int hours;

		public int minutes;

		public int seconds;
	}

	/**
	 * Create a temporal warning.
	 * 
	 * @param code
	 *            - Code
	 * @param nameIndex
	 *            - Index for alert name
	 * @param time
	 *            - Time in "hh:mm:ss" format
	 * @param details
	 *            - Description
	 * @param latitude
	 *            - Latitude
	 * @param longitude
	 *            - Longitude
	 */
	public Alert(int code, int nameIndex, String time, String details, double latitude, double longitude) {
		// 11: temporal warning
		this.type = 11;
		this.code = code;
		this.nameIndex = nameIndex;
		this.details = details;

		// create time structure
		String[] parts = time.split(":");
		this.time = new Time();
		// The time string must split into at least three numeric parts. Fewer parts throw
		// ArrayIndexOutOfBoundsException, and text that is not a number throws
		// NumberFormatException.
		this.time.hours = Integer.valueOf(parts[0]);
		this.time.minutes = Integer.valueOf(parts[1]);
		this.time.seconds = Integer.valueOf(parts[2]);

		this.label = null;
		this.latitude = latitude;
		this.longitude = longitude;
		this.active = true;
		this.location = new Location("");
		this.location.setLatitude(latitude);
		this.location.setLongitude(longitude);
		this.lastLocation = null;
		// A distance of -1 means no distance has been computed yet. distanceTo replaces it on its
		// first call because lastLocation is null.
		this.distance = -1.0f;

		// Seconds are ignored. For example, "01:30:45" gives 90 minutes.
		int minutes = this.time.hours * 60 + this.time.minutes;

		// The band starts at 4. The loop walks distanceSteps from its last entry downward and
		// drops the band once for each entry the minutes exceed, stopping at the first entry they
		// do not exceed. If the minutes exceed only the last two entries, the band ends at 2.
		distanceBand = 4;
		for (int i = RadarDatabase.distanceSteps.length - 1; minutes > RadarDatabase.distanceSteps[i]; --i) {
			--distanceBand;
		}
	}

	/**
	 * Create an alert.
	 */
	public Alert(int type, double latitude, double longitude, int maxSpeed, String label) {
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.label = label;
		this.speedLimit = maxSpeed;
		this.active = true;
		this.location = new Location("");
		this.location.setLatitude(this.latitude);
		this.location.setLongitude(this.longitude);
		this.lastLocation = null;
		this.distance = -1.0f;
	}

	/**
	 * Returns the distance in meters. It is recomputed only when the latitude or longitude differs
	 * from the last location passed in; otherwise the cached value is returned.
	 */
	public double distanceTo(Location userLocation) {
		if (lastLocation == null || userLocation.getLatitude() != this.lastLocation.getLatitude() || userLocation.getLongitude() != this.lastLocation.getLongitude()) {
			distance = location.distanceTo(userLocation);
			lastLocation = userLocation;
		}

		return distance;
	}

	public RadarType getInfo() {
		RadarDatabase database = RadarDatabase.getInstance();
		return database.getRadarType(type);
	}

	public String getName() {
		// nameIndex is set only by the temporal constructor. For other alerts it stays 0, so this
		// reads the first entry.
		return RadarApp.getInstance().getResources().getStringArray(R.array.alert_name)[nameIndex];
	}

	/**
	 * Return the image for warning in 'character' size.
	 * 
	 * @return the image, or null if it was not found
	 */
	public BitmapDrawable getImage(char size) {
		RadarType typeInfo = getInfo();
		// RadarType builds the resource name from the size character and this alert's fields.
		String name = typeInfo.buildImageName(size, this);

		BitmapDrawable bitmap = (BitmapDrawable) RadarApp.getInstance().getDrawableByName(name);
		if (bitmap == null) {
			Log.e("InfoRadar", "Image not found: " + name);
		}

		return bitmap;
	}

	public int getRank() {
		return RadarDatabase.getInstance().getWarningDistance(this);
	}

	public String getTitle() {
		if (type != 11) {
			// A speed limit of 0 means no limit, so only the display name is shown. Otherwise the
			// result is, for example, "<name> 80 <unit>".
			if (speedLimit == 0) {
				return getInfo().getDisplayName(0);
			} else {
				return StringUtils.format("%s %d %s", getInfo().getDisplayName(speedLimit), speedLimit, RadarDatabase.getInstance().getSpeedUnit());
			}
		} else {
			return getName();
		}
	}

	public String getDescription() {
		if (type != 11) {
			if (speedLimit == 0) {
				return getInfo().getDisplayName(0);
			} else {
				// Same as getTitle, but the speed and unit go on a second line.
				return StringUtils.format("%s\n%d %s", getInfo().getDisplayName(speedLimit), speedLimit, RadarDatabase.getInstance().getSpeedUnit());
			}
		} else {
			return getName();
		}
	}

	public String getWarningText(Context context) {
		String message = null;

		if (type != 11) {
			// This gives "<warning>. <name>." and then appends " <limit> 80." only when a limit is
			// set.
			message = String.format("%s. %s.", context.getString(R.string.warning), getInfo().getDisplayName(speedLimit));
			if (speedLimit != 0) {
				message += StringUtils.format(" %s %d.", context.getString(R.string.limit), speedLimit);
			}
		} else
		{
			// Warnmeldungen in der Verkehrslage (temporär)
			message = String.format("%s. %s.", RadarApp.getAppContext().getString(R.string.warning), details);
		}

		return message;
	}
}
