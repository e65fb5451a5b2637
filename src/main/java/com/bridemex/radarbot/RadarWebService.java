/*
 * Static wrappers for the radar web service. Each public call starts from a map holding the shared
 * password, country name and device id, adds its own fields as the strings the server expects, and
 * posts it through HttpRequestTask. The reply body is decoded as UTF-8 JSON. A "code" of 0 means
 * success; any other code, a missing code or a parse failure becomes an HttpResponse error. That
 * error is handed to the listener together with whatever JSON was parsed.
 */
package com.bridemex.radarbot;

import android.util.Log;

import com.bridemex.http.DeviceIds;
import com.bridemex.http.HttpRequestTask;
import com.bridemex.http.HttpResponse;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class RadarWebService {

	/**
	 * jsonObject is null when no body came back or parsing failed; response carries the error, or
	 * the transport's own response when the body reported success.
	 */
	public interface ResponseListener {
		public void onResponse(JSONObject jsonObject, HttpResponse response);
	}

	/**
	 * Locale.ENGLISH forces a decimal point whatever the device locale; 40.4168 becomes
	 * "40.416800".
	 */
	private static String formatCoordinate(double d) {
		return String.format(Locale.ENGLISH, "%.6f", d );
	}

	private static String formatInt(int i) {
		return String.valueOf(i);
	}

	/**
	 * The server expects booleans as "1" or "0".
	 */
	private static String formatBoolean(boolean value) {
		return value ? "1" : "0";
	}

	private static class ParamMap extends HashMap<String,String> {
	}

	private static ParamMap createBaseParams()
	{
		ParamMap map = new ParamMap();
		// Add basic params
		map.put("password", "PASSWORD_PLACEHOLDER" );
		map.put("pais", RadarHelper.countryName);
		map.put("id_dispositivo", DeviceIds.getDeviceId(RadarApp.getAppContext()));
		return map;
	}

	private static ParamMap coordinateParams(double latitude, double longitude) {
		ParamMap map = createBaseParams();
		map.put("latitud", formatCoordinate(latitude));
		map.put("longitud", formatCoordinate(longitude));
		return map;
	}

	private static void sendRequest(String url, ParamMap map, final ResponseListener listener ) {
		HttpRequestTask.post(url, map, new HttpRequestTask.ResponseListener() {
			@Override
			public void onComplete(HttpRequestTask task, byte[] data, HttpResponse response) {

				// error starts as the transport's response and is replaced only when the body
				// reports a problem, so with code 0 it passes through unchanged.
				JSONObject json = null;
				HttpResponse error = response;

				if(data != null) {
					try {

						String content = new String(data, "UTF-8");
						json = new JSONObject(content);
						// {"code":3,"message":"x"} yields HttpResponse(3, "x"), {"code":0} keeps
						// the transport response, and a body without "code" yields -1.
						if(json.has("code")) {
							int code = json.getInt("code");
							if (code != 0) {
								// error code returned
								String msg = json.getString("message");
								error = new HttpResponse(code, msg);
							}
						} else {
							error = new HttpResponse(-1, "Invalid response format");
						}

					} catch (Exception e) {
						// error parsing data
						error = new HttpResponse(-1, e.getLocalizedMessage());
					}
				}

				if (error != null) {
					Log.d("WS", String.format("Error :%s", error.message));
				}

				if (listener != null) {
					listener.onResponse(json, error);
				}
			}
		});
	}

	public static void confirmRadar(double latitude, double longitude, boolean correct, final ResponseListener listener)
	{
		ParamMap map = coordinateParams(latitude, longitude);

		// Whether the user judged the radar correct is sent as "correcto".
		map.put("correcto", formatBoolean(correct));

		String url = "https://api.radar-host.example/ws/ws_confirm_radar.php";
		sendRequest(url, map, listener);
	}


	public static void confirmAlert(int id, boolean confirm, final ResponseListener listener)
	{
		ParamMap map = createBaseParams();
		map.put("id_alerta", formatInt(id));
		map.put("estado", formatBoolean(confirm) );

		String url = "https://api.radar-host.example/ws/ws_confirm_alert.php";
		sendRequest(url, map, listener);
	}


	public static void notifyAlert(double latitude, double longitude, int type, String text, ResponseListener listener)
	{
		// Single quotes are escaped with a backslash before sending; a null text throws here
		// before any request is made.
		String strippedText = text.replace("'", "\\'");

		ParamMap map = coordinateParams(latitude, longitude);
		map.put("tipo_alerta", formatInt(type));
		map.put("texto", strippedText);

		String url = "https://api.radar-host.example/ws/ws_notify_alert.php";
		sendRequest(url,map,listener);
	}


	public static void getAlerts(double latitude, double longitude, ResponseListener listener) {
		ParamMap map = coordinateParams(latitude,longitude);
		String url = "https://api.radar-host.example/ws/ws_get_alerts.php";
		sendRequest(url,map,listener);
	}

	public static void getMobileRadarReliability(double latitude, double longitude, ResponseListener listener)
	{
		ParamMap map = coordinateParams(latitude, longitude);
		String url = "https://api.radar-host.example/ws/ws_get_mobile_radar_reliability.php";
		sendRequest(url,map,listener);
	}

	public static void checkUpdateDatabase(int currentDbVersion, ResponseListener listener) {
		ParamMap map = createBaseParams();
		// The server compares this version number and answers through the listener.
		map.put("version", formatInt(currentDbVersion));
		String url = "https://api.radar-host.example/ws/ws_check_update_database.php";
		sendRequest(url,map,listener);
	}


}
