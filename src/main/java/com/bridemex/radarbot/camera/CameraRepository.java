/*
 * Reads a camera catalog from cameras.db in a drill-down: distinct states, then the roads in one
 * state, then the cameras on one road. Each method opens its own Database and closes the cursor
 * and database before returning. If the database cannot be opened, the method returns an empty
 * list. Text values are placed inside quoted SQL literals after their single quotes are doubled.
 */
package com.bridemex.radarbot.camera;

import com.bridemex.database.CursorWrapper;
import com.bridemex.database.Database;
import com.bridemex.radarbot.RadarHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CameraRepository {

	static public ArrayList<String> getStates() {
		ArrayList<String> states = new ArrayList<String>();

		Database db = new Database();
		if (db.open(getDatabasePath())) {
			CursorWrapper cursor;
			// GROUP BY returns one row for each distinct state.
			cursor = db.query("SELECT State FROM Cameras GROUP BY State");
			if (cursor != null) {
				while (cursor.advance()) {
					String state = cursor.readString(0);
					states.add(state);
				}
				cursor.close();
			}
			db.close();
		}

		// The default-locale Collator sorts accented names by language rules rather than by
		// character code. Roads and cameras are not re-sorted.
		final Collator collator = Collator.getInstance();

		Collections.sort(states, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return compareStrings(lhs, rhs);
			}

			public int compareStrings(String string1, String string2) {
				return collator.compare(string1, string2);
			}
		});

		return states;
	}

	static public ArrayList<String> getRoads(String state) {
		ArrayList<String> roads = new ArrayList<String>();

		Database db = new Database();
		if (db.open(getDatabasePath())) {
			// A null state becomes the text "null" through String.format, so it matches only a
			// literal 'null' value.
			String query = String.format("SELECT Road FROM Cameras WHERE State=='%s' GROUP BY Road", escapeSql(state));

			CursorWrapper cursor = db.query(query);
			if (cursor != null) {
				while (cursor.advance()) {
					roads.add(cursor.readString(0));
				}
				cursor.close();
			}
			db.close();
		}

		return roads;
	}

	static public ArrayList<Camera> getCameras(String state, String road) {
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		Database db = new Database();
		if (db.open(getDatabasePath())) {
			// The cursor indexes 0 to 3 follow this column order.
			String query = String.format("SELECT State, Road, Name, URL FROM Cameras WHERE State=='%s' AND Road=='%s'", escapeSql(state), escapeSql(road));
			CursorWrapper cursor = db.query(query);
			if (cursor != null) {
				while (cursor.advance()) {
					Camera camera = new Camera();
					camera.state = cursor.readString(0);
					camera.road = cursor.readString(1);
					camera.name = cursor.readString(2);
					camera.url = cursor.readString(3);

					cameras.add(camera);
				}

				cursor.close();
			}

			db.close();
		}

		return cameras;
	}

	/**
	 * Escape single quotes so the value can be used inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil, which SQL reads back as O'Neil.
		return value == null ? null : value.replace("'", "''");
	}

	private static String getDatabasePath() {
		// The directory is concatenated directly, so databaseDir must end with a path separator.
		return RadarHelper.databaseDir + "cameras.db";
	}
}
