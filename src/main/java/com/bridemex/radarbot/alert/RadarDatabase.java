package com.bridemex.radarbot.alert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.radar.germany.R;
import com.bridemex.http.JsonUtils;
import com.bridemex.http.StringUtils;
import com.bridemex.io.StreamUtils;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RadarHelper;
import com.bridemex.radarbot.Settings2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base de datos de radares.
 */
public class RadarDatabase {
    static String TAG = "DB";
    static boolean textMode = false;

    /**
     * Constante que relaciona aviso con distancia.
     */
    // avisos generales
    public static final int []distanceSteps = { Integer.MAX_VALUE, 180, 120, 60 },
    // riesgo del radar
    colorSteps = { 0xffFF1010, 0xffFF8000, 0xffFFFF33, 0xff99FF33 };
    public static final int []speedSteps = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130 };
    private static String DB_FILE_FORMAT = "radars_%s.%s";

    public static RadarDatabase instance = null;
    public static ArrayList<RadarType> radarTypes = new ArrayList<RadarType>();

    /**
     * Clave para obtener en settings la versión de la base de datos actualmente cargada.
     */
    public static String DB_VERSION_PREF_KEY = "DB_VERSION_PREF_KEY";

    public int version;
    public String dbDate, dbCountry;
    public int numRadars;
    String unitsCode, distanceUnit, subunitDistanceUnit,
            speedUnit, stdSpeedUnit;
    double subunitDistanceFactor, distanceFactor;
    float speedFactor;

    /**
     * Todos los pois del fichero incluido en la distribución.
     */
    public ArrayList<Alert> pois = new ArrayList<Alert>();

    /**
     * Lista de POIS activos que estan en el radio de interes,
     * más los POIS externos si están habilitados.
     */
    public ArrayList<Alert> radialPois = new ArrayList<Alert>();

    /**
     * Pois filtrados en el radio.
     */
    private ArrayList<Alert> poisInRadius = new ArrayList<Alert>();

    /**
     * POIS obtenidos dinamicamente desde el exterior.
     */
    private ArrayList<Alert> extraPois = new ArrayList<Alert>();

    /**
     * Cache de datos sobre los POI para optimizar el pintado del radar
     */
    /** Cache de iconos en el mapa */
    HashMap<String, BitmapDescriptor> markerCache = new HashMap<String, BitmapDescriptor>();
    /** Cache de iconos grandes */
    HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>(),
    /** Cache de iconos pequeños */
    smallIconCache = new HashMap<String, Bitmap>();
    /** Distancias de aviso por velocidad. */
    HashMap<Integer, Integer> warningDistances = new HashMap<Integer, Integer>();

    /**
     * The country must be set first, because every load path is built from the database directory
     * it sets. If loading fails, the asset copies overwrite the stored files and loading is
     * retried once; the result of that second try is ignored.
     */
    private RadarDatabase() {
        setCountry(Settings2.getMapCountry());
        if (!loadDatabase()) {
            copyDefaultFiles(true);
            loadDatabase();
        }
    }

    /**
     * Obtiene la instancia de la base de datos.
     */
    public static RadarDatabase getInstance() {
        // Lazily creates the single shared instance. This is not synchronized, so it must be
        // called from one thread.
        if (instance == null) {
            instance = new RadarDatabase();
        }
        // recarga la base de datos si la lista de POIS no existe
        if (instance.pois == null) {
            setCountry(Settings2.getMapCountry());
            checkDatabase();
        }
        return instance;
    }

    /**
     * Obtiene la versión de la base de datos guardada o, si no hay, la fecha de la cargada.
     */
    public String getSavedDbVersion() {
        // Falls back to dbDate, the date in the loaded file's header.
        Context cxt = RadarApp.getAppContext();
        SharedPreferences savedVersions = PreferenceManager.getDefaultSharedPreferences(cxt);
        return savedVersions.getString(DB_VERSION_PREF_KEY, dbDate);
    }

    /**
     * Obtiene el texto de la versión de la base de datos.
     */
    public String getVersionText() {
        Context ctx = RadarApp.getAppContext();
        String date = getSavedDbVersion();
        String value = ctx.getString(R.string.db_version_fmt, ctx.getString(R.string.last_update),
                date);
        return value;
    }

    /**
     * Asocia un país al ejecutable para acceder a su base de datos.
     */
    public static void setCountry(String country) {
        // Cache keys do not include the country, so the caches are cleared when the country
        // changes. This only happens once a previous country is known and an instance exists.
        if (RadarHelper.countryName != null
                && !RadarHelper.countryName.equals(country)
                && instance != null) {
            // limpiamos la database antigua
            instance.markerCache.clear();
            instance.iconCache.clear();
            instance.smallIconCache.clear();
            instance.warningDistances.clear();
        }

        // cargamos la nueva
        RadarHelper.countryName = country;
        // The directory ends in a slash because file names are appended to it directly.
        RadarHelper.databaseDir =
                String.format("%s/db/%s/", RadarApp.getAppContext().getFilesDir().toString(), RadarHelper.countryName);
        Log.d(TAG, "country = " + RadarHelper.countryName);
        Log.d(TAG, "BDpathSD = " + RadarHelper.databaseDir);
    }

    /**
     * Obtiene el nombre actual del fichero de base de datos a partir la configuración del país.
     */
    public static String getCurrentDbFileName() {
        return getDbFileName(RadarHelper.countryName);
    }

    /**
     * Obtiene el nombre de la base de datos del país dado.
     */
    public static String getDbFileName(String country) {
        // For example, country "de" gives "radars_de.db", or "radars_de.txt" in text mode.
        return String.format(DB_FILE_FORMAT, country, textMode ? "txt" : "db");
    }

    /**
     * Obtiene la ruta completa del fichero de base de datos de un país dado.
     */
    public static String getDbPath(String country) {
        return RadarHelper.databaseDir + getDbFileName(country);
    }

    /**
     * Obtiene si esta base de datos ya existe en el sistema de almacenamiento interno.
     */
    public static boolean dbExists() {
        return dbFileExists(RadarHelper.countryName);
    }

    /**
     * Comprueba si la base de datos de un pais particular ya existe.
     */
    public static boolean dbFileExists(String country) {
        String file = getDbPath(country);
        return new File(file).exists();
    }

    /**
     * Copia los ficheros de información de la distribución y la base de datos a la memoria.
     */
    public static void copyDefaultFiles(boolean overwrite) {
        // With overwrite false, only missing files are copied, so stored files are kept.
        copyAsset("info.json", overwrite);
        copyAsset(getCurrentDbFileName(), overwrite);
        copyAsset("cameras.db", overwrite);
    }

    /**
     * Copia un fichero de assets a la carpeta de la base de datos.
     */
    private static void copyAsset(String fileName, boolean overwrite) {
        File destFile = new File(RadarHelper.databaseDir + fileName);
        if (overwrite || !destFile.exists()) {
            InputStream is = null;
            OutputStream os = null;
            Log.d(TAG, "Copy file from assets: " + fileName);

            try {
                AssetManager am = RadarApp.getAppContext().getAssets();
                is = am.open(String.format("db/%s/%s", RadarHelper.countryName, fileName));
                if (is != null) {
                    destFile.getParentFile().mkdirs();
                    os = new FileOutputStream(destFile);
                    StreamUtils.copy(is, os, true);
                }
            } catch (IOException e) {
            }
        }
    }

    public static void checkDatabase() {
        // Does nothing until getInstance has created the instance.
        if (instance != null && !instance.loadDatabase()) {
            // error en fichero. Copiamos los ficheros locales y volvemos a intentar.
            Log.d(TAG, "Database error. Using local database");
            copyDefaultFiles(true);
            instance.loadDatabase();
        }
    }

    private String buildMarkerKey(Alert poi) {
        // One key is shared by the marker, icon and small-icon caches. For example, type "fixed",
        // nameIndex 2 and speed 50 give "fixed250".
        return poi.getInfo().typeName + poi.nameIndex + poi.speedLimit;
    }

    /** Obtiene el marcador pintado de un POI. */
    public BitmapDescriptor getMarker(Alert poi) {
        String key = buildMarkerKey(poi);
        BitmapDescriptor marker = markerCache.get(key);
        if (marker == null) {
            Bitmap bitmap = getIcon(poi);
            // A missing image is not cached, so it is looked up again on every call.
            if (bitmap != null) {
                marker = BitmapDescriptorFactory.fromBitmap(bitmap);
                markerCache.put(key, marker);
            }
        }
        return marker;
    }

    /** Obtiene el icono grande de un POI. */
    public Bitmap getIcon(Alert poi) {
        String key = buildMarkerKey(poi);
        Bitmap bitmap = iconCache.get(key);
        if (bitmap == null) {
            // 'i' selects the large image; getSmallIcon passes 'a'.
            BitmapDrawable drawable = poi.getImage('i');
            if (drawable != null) {
                bitmap = drawable.getBitmap();
                iconCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /** Obtiene el icono pequeño de un POI. */
    public Bitmap getSmallIcon(Alert poi) {
        String key = buildMarkerKey(poi);
        Bitmap bitmap = smallIconCache.get(key);
        if (bitmap == null) {
            BitmapDrawable drawable = poi.getImage('a');
            if (drawable != null) {
                bitmap = drawable.getBitmap();
                smallIconCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /** Obtiene la distancia de aviso de un POI en la subunidad de distancia local. */
    public int getWarningDistance(Alert poi) {
        Settings2 settings = Settings2.getInstance();
        int numDistance = settings.initialAlertDistance;
        // A setting of 0 means automatic. The type's own distanceWarning is used unless it is 0;
        // then the per-speed table is used, and its speed 0 entry for a speed it doesn't list. Any
        // other setting indexes initialDistances.
        int distance = numDistance == 0 ?
                poi.getInfo().distanceWarning != 0 ? poi.getInfo().distanceWarning :
                    warningDistances.containsKey(poi.speedLimit) ? warningDistances.get(poi.speedLimit) : warningDistances.get(0)
                : Settings2.initialDistances[numDistance];
        // Dividing by the subunit factor truncates. For example, 300 with a factor of 2.0 gives
        // 150.
        return (int) (distance / getSubunitDistanceFactor());
    }

    /** Obtiene la subunidad de distancia en el sistema local. */
    public String getSubunitDistanceUnit() {
        return subunitDistanceUnit;
    }

    /** Obtiene la unidad de velocidad en el sistema local. */
    public String getSpeedUnit() {
        return speedUnit;
    }

    /** Obtiene la unidad de velocidad en el sistema estándar. */
    public String getStdSpeedUnit() {
        return stdSpeedUnit;
    }

    /** Obtiene el factor de conversión de distancias desde las métricas del servidor a las locales. */
    public double getSubunitDistanceFactor() {
        return subunitDistanceFactor;
    }

    /** Convierte la velocidad desde las unidades del servidor a las del dispositivo. */
    public float convertSpeed(float value) {
        // Zero and negative speeds are returned as 0 without scaling.
        return value > 0 ? value * speedFactor : 0;
    }

    /**
     * Obtiene la distancia pasada como texto eligiendo la unidad grande o pequeña.
     */
    public String formatDistance(double meters) {
        // Values below one main unit are shown as a rounded whole number of subunits; otherwise
        // one decimal of the main unit is shown. With distanceFactor 0.001 and
        // subunitDistanceFactor 1, 850 gives "850 m" and 1500 gives "1.5 km".
        return distanceFactor * meters < 1 ?
                StringUtils.format("%d %s", (int) Math.round(subunitDistanceFactor * meters),
                        subunitDistanceUnit) :
                StringUtils.format("%.1f %s", distanceFactor * meters, distanceUnit);
    }

    /**
     * Obtiene la velocidad pasada como texto con formato "xxx km/h"
     * usando la unidad actual y el formato adecuado.
     */
    public String formatSpeed(float speed) {
        return formatSpeedWithFlag(speed, false);
    }

    /**
     * Obtiene la velocidad pasada como texto con formato "xxx km/h"
     * usando la unidad actual y el formato adecuado.
     */
    public String formatSpeedWithFlag(float speed, boolean roundValue) {
        return formatSpeedValue(speed, roundValue, speedUnit);
    }

    /**
     * Obtiene la velocidad pasada como texto con formato "xxx km/h"
     * usando la unidad estándar y el formato adecuado.
     */
    public String formatStdSpeed(float speed, boolean roundValue) {
        return formatSpeedValue(speed, roundValue, stdSpeedUnit);
    }

    /**
     * Obtiene la velocidad pasada como texto con formato "xxx km/h"
     * usando la unidad proporcionada y el formato adecuado.
     */
    public String formatSpeedValue(float speed, boolean roundValue, String unit) {
        float localSpeed = convertSpeed(speed);
        // Rounding gives an integer; otherwise one decimal place is shown.
        String result = roundValue ?
                StringUtils.format("%d %s", Math.round(localSpeed), unit)
                : StringUtils.format("%.1f %s", localSpeed, unit);
        return result;
    }

    /**
     * Obtiene una fecha como texto con el formato del recurso date_format.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date) {
        // A new formatter is built on each call from the date_format resource, using the default
        // locale.
        SimpleDateFormat formatter =
                new SimpleDateFormat(RadarApp.getAppContext().getString(R.string.date_format));
        return formatter.format(date);
    }

    /**
     * Obtiene la fecha del sistema como texto.
     */
    public static String getCurrentDate() {
        return formatDate(new Date());
    }

    /**
     * Filtra los POIS que están en el radio de búsqueda.
     */
    public void filterPois(Location location, float radius) {
        Settings2 settings = Settings2.getInstance();
        // The in-radius list is rebuilt from scratch on every call, then merged into radialPois.
        poisInRadius.clear();
        Log.d("+++ FILTER POIS", "Radio 10km");
        for (int i=0; i<pois.size(); ++i) {
            Alert poi = pois.get(i);
            boolean isFiltered;
            switch (poi.type) {
                // Types 1 and 2 are filtered per speed limit; every other type uses a single flag
                // indexed by its type id.
                case 1:
                    isFiltered = settings.camouflagedRadarFilters.get(poi.speedLimit);
                    break;
                case 2:
                    isFiltered = settings.fixedRadarFilters.get(poi.speedLimit);
                    break;
                default:
                    isFiltered = settings.filterEnabled[poi.type];
                    break;
            }
            if (isFiltered && location.distanceTo(poi.location) <= radius) {
                // dentro del radio
                poisInRadius.add(poi);
            }
        }
        updateRadialPois();
        Log.d(TAG, "NUM POIS RADIAL:= " + radialPois.size());
    }

    /** Obtiene el identificador de un tipo de radar. */
    public int getRadarTypeId(String typeName) {
        // Linear search by name; -1 means the name is unknown, and callers skip such POIs.
        int value = -1;
        for (RadarType rt : radarTypes) {
            if (typeName.equals(rt.typeName)) {
                value = rt.typeId;
                break;
            }
        }
        if (value == -1) {
            Log.d(TAG, ">>> ERROR: Radar tipo " + typeName + " no encontrado");
        }
        return value;
    }

    /** Obtiene el objeto de información de un tipo de radar. */
    public RadarType getRadarType(int type) {
        // Returns null for an unknown id.
        RadarType value = null;
        for (RadarType rt : radarTypes) {
            if (type == rt.typeId) {
                value = rt;
                break;
            }
        }
        if (value == null) {
            Log.d(TAG, ">>> ERROR: Radar tipo " + type + " no encontrado");
        }
        return value;
    }

    private InputStream openDatabase(boolean testData) throws IOException {
        InputStream iStream = null;
        if (testData) {
            String testStr = getTestData();
            iStream = new ByteArrayInputStream(testStr.getBytes("UTF-8"));
        } else {
            String fileName = getCurrentDbFileName();
            String fullName = RadarHelper.databaseDir + fileName;
            if (textMode) {
                iStream = new FileInputStream(fullName);
            } else {
                // The whole file is read into memory, and its length must fit in an int.
                RandomAccessFile raf = new RandomAccessFile(fullName, "r");
                byte []buffer = new byte[(int) raf.length()];
                raf.read(buffer);
                raf.close();

                // Every byte on disk is stored 0x10 higher than the text, so it is shifted back
                // before parsing. Text mode reads the file unchanged.
                for (int i=0; i<buffer.length; ++i) buffer[i] -= 0x10;
                iStream = new ByteArrayInputStream(buffer);
            }
        }
        return iStream;
    }

    private int loadRadars(InputStream iStream) throws IOException {
        numRadars = 0;
        // The header is the first line: country;version;date;count;units code. Every later line
        // is lat;lon;type name;speed;address with an optional distance band, so addresses cannot
        // contain ';'.
        BufferedReader r = new BufferedReader(new InputStreamReader(iStream));
        String buffer = r.readLine();
        boolean dbReadLine = true;
        while (buffer != null) {
            String split[] = buffer.split(";");
            if (dbReadLine) {
                dbCountry  = split[0];
                version = Integer.parseInt(split[1]);
                dbDate = split[2];
                // This count is taken from the header and can differ from the number of POIs
                // actually added.
                numRadars = Integer.parseInt(split[3]);
                // Loading units rebuilds radarTypes, so the header must come before any radar line
                // is resolved.
                loadUnits(split[4]);

                dbReadLine = false;

                Log.d(TAG, "Version: " + version);
                Log.d(TAG, "Date: " + dbDate);
                Log.d(TAG, "Num Radars: " + numRadars);

            } else {
                double latitude = Double.parseDouble(split[0]);
                double longitude = Double.parseDouble(split[1]);
                int poiId = getRadarTypeId(split[2]);
                int speedLimit = Integer.parseInt(split[3]);
                String address = split[4];
                // A missing band defaults to 0 for type 1 and to 4 for every other type.
                int distanceBand = split.length > 5 ? Integer.valueOf(split[5]) : poiId == 1 ? 0 : 4;
                if (poiId != -1) {
                    Alert poi = new Alert(poiId, latitude, longitude, speedLimit, address);
                    poi.distanceBand = distanceBand;
                    pois.add(poi);

                    // añadimos velocidad si no existe ya
                    RadarType poiInfo = getRadarType(poiId);
                    // Each type's speed list stays unique and sorted as new speeds appear.
                    if (!poiInfo.speedWarnings.contains(speedLimit)) {
                        poiInfo.speedWarnings.add(speedLimit);
                        Collections.sort(poiInfo.speedWarnings);
                    }
                }

                // The start point from info.json is kept unless either coordinate is 0. In that
                // case the first radar line, even one of an unknown type, provides it.
                if (RadarHelper.latitude == 0 || RadarHelper.longitude == 0) {
                    RadarHelper.latitude = latitude;
                    RadarHelper.longitude = longitude;
                }
            }

            // next line
            buffer = r.readLine();
        }
        return pois.size();
    }

    public boolean loadDatabase() {
        boolean result = false;
        // Only missing files are copied, so stored updates survive.
        copyDefaultFiles(false);

        dbCountry = RadarHelper.countryName;
        version = 0;
        dbDate = getCurrentDate();
        numRadars = 0;

        pois.clear();
        radialPois.clear();
        poisInRadius.clear();

        // Cleared here so that loadInfo and loadRadars can each supply the start point.
        RadarHelper.longitude = RadarHelper.latitude = 0;

        // SI units are the default until the file header names its own units code.
        loadUnits("si");
        loadInfo();

        Log.d(TAG, "load database");

        long time = System.currentTimeMillis();
        try {
            InputStream iStream = openDatabase(false);
            loadRadars(iStream);
        } catch (Exception error) {
            Log.d(TAG, "FICHERO CORRUPTO");
            error.printStackTrace();
            return result;
        }

        Log.d(TAG, "FICHERO DE RADARES PROCESADO EN  " + (System.currentTimeMillis() - time) / 1000.0f);
        result = true;

        return result;
    }

    String getTestData() {
        return buildTestDataText();
    }

    /**
     * Genera el texto de una base de datos de prueba con POIS de cada tipo de radar.
     * @return Texto de la base de datos de prueba
     */
    String buildTestDataText() {
        // test
        float results[] = new float[2];
        Location.distanceBetween(RadarHelper.latitude, RadarHelper.longitude,
                RadarHelper.latitude + 1, RadarHelper.longitude + 1, results);

        // grados equivalentes a 2000 metros
        double spaceBetweenPoi = 2000 / results[0],
                latitude = RadarHelper.latitude + spaceBetweenPoi,
                longitude = RadarHelper.longitude;

        // The keys are speeds, so types with a limit get one test POI per known speed.
        Object distances[] = warningDistances.keySet().toArray();
        Arrays.sort(distances);

        StringBuilder builder = new StringBuilder();
        int index = 1;
        for (RadarType radarType : radarTypes) {
            if (radarType.hasLimit) {
                for (Object distance : distances) {
                    builder.append(String.format(Locale.ENGLISH,
                            "\n%.6f;%.6f;%s;%d;Address test %d",
                            latitude, longitude,
                            radarType.typeName,
                            distance, index++));
                    latitude += spaceBetweenPoi;
                }

            } else {
                builder.append(String.format(Locale.ENGLISH,
                        "\n%.6f;%.6f;%s;%d;Address test %d",
                        latitude, longitude,
                        radarType.typeName,
                        0, index++));
                latitude += spaceBetweenPoi;
            }
        }

        // formato de fecha de la cabecera
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // insert header
        builder.insert(0, String.format(Locale.ENGLISH, "%S;1;%s;%d",
                RadarHelper.countryName,
                sdf.format(new Date()),
                --index));
        return builder.toString();
    }

    private void loadUnits(String code) {
        try {
            // For example, code "SI" loads units/units_si.json. On any error the previous unit
            // values stay.
            unitsCode = code.toLowerCase();
            String fileName = String.format("units/units_%s.json", unitsCode);
            String text = StreamUtils.readAsset(RadarApp.getAppContext(), fileName);
            JSONObject json = new JSONObject(text);
            parseGlobals(json);
            loadUnitsJson(json);
            loadAppSettings(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInfo() {
        // Reset first so that a missing or unreadable info.json leaves these fields false and
        // null.
        RadarHelper.suppressed = false;
        RadarHelper.lastCountry = null;
        try {
            String fileName = String.format("db/%s/info.json", RadarHelper.countryName);
            String text = StreamUtils.readAsset(RadarApp.getAppContext(), fileName);
            JSONObject json = new JSONObject(text);
            JSONObject globals = json.getJSONObject("Globals");
            RadarHelper.latitude = JsonUtils.getDouble(globals, "start_lat");
            RadarHelper.longitude = JsonUtils.getDouble(globals, "start_long");
            RadarHelper.suppressed = JsonUtils.getBoolean(globals, "has_cameras");
            RadarHelper.lastCountry = JsonUtils.getString(globals, "gas_stations_url");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseGlobals(JSONObject json) {
    }

    private String getStringResource(String nameId) {
        String result = null;
        Context cxt = RadarApp.getAppContext();
        // Returns null when no string resource with that name exists.
        int resId = cxt.getResources().getIdentifier(nameId, "string", cxt.getPackageName());
        if (resId != 0) {
            result = cxt.getString(resId);
        }
        return result;
    }

    private void loadUnitsJson(JSONObject json) throws JSONException {
        JSONObject radarDb = json.getJSONObject("RadarDB");
        JSONObject infoUnits = radarDb.getJSONObject("units");

        stdSpeedUnit = getStringResource("std_unit_speed_" + unitsCode);

        distanceUnit = getStringResource("unit_distance_" + unitsCode);
        subunitDistanceUnit = getStringResource("subunit_distance_" + unitsCode);
        speedUnit = getStringResource("unit_speed_" + unitsCode);

        distanceFactor = JsonUtils.getDouble(infoUnits, "unit_distance_factor");
        subunitDistanceFactor = JsonUtils.getDouble(infoUnits, "subunit_distance_factor");
        speedFactor = (float) JsonUtils.getDouble(infoUnits, "unit_speed_factor");

        // Entries are added to the table without clearing it. A speed seen again is overwritten,
        // but speeds from an earlier units file remain.
        JSONArray warnings = radarDb.getJSONArray("distance_warning");
        for (int i = 0; i < warnings.length(); ++i) {
            JSONObject warning = warnings.getJSONObject(i);
            int speed = JsonUtils.getInt(warning, "speed"),
                    distance = JsonUtils.getInt(warning, "distance");
            warningDistances.put(speed, distance);
        }

        JSONArray radars = radarDb.getJSONArray("radars");
        String radarNames[] = RadarApp.getAppContext().getResources().getStringArray(R.array.radar_name);
        // radarTypes is static, so this replaces the types for every instance.
        radarTypes.clear();
        for (int i = 0; i < radars.length(); ++i) {
            JSONObject radar = radars.getJSONObject(i);
            RadarType radarType = new RadarType();
            radarType.typeId = JsonUtils.getInt(radar, "id");
            radarType.typeName = JsonUtils.getString(radar, "type");
            // typeId indexes the radar_name array and must be within its length.
            radarType.cachedName = radarNames[radarType.typeId];
            radarType.hasLimit = JsonUtils.getBoolean(radar, "has_limit");
            radarType.imageFormat = JsonUtils.getString(radar, "image_format");
            radarType.distanceWarning = JsonUtils.getInt(radar, "distance_warning");

            radarTypes.add(radarType);
        }
    }

    private void loadAppSettings(JSONObject json) throws JSONException {
        JSONObject appSettings = json.getJSONObject("AppSettings");
        // general
        JSONArray distances = appSettings.getJSONArray("Distancias_Aviso_Inicial");
        int size = distances.length();
        // These arrays replace the shared Settings2 values each time a units file loads.
        Settings2.initialDistances = new int[size];
        for (int i=0; i<size; ++i) {
            Settings2.initialDistances[i] = distances.getInt(i);
        }

        JSONArray array = appSettings.getJSONArray("Distancias_Aviso_Final");
        size = array.length();
        Settings2.permanentDistances = new int[size];
        for (int i=0; i<size; ++i) {
            Settings2.permanentDistances[i] = array.getInt(i);
        }

        // options
        array = appSettings.getJSONArray("user_speed_limit");
        size = array.length();
        Settings2.speedLimits = new int[size];
        for (int i=0; i<size; ++i) {
            Settings2.speedLimits[i] = array.getInt(i);
        }
    }


    /**
     * Obtiene los POIS obtenidos desde el exterior.
     */
    public ArrayList<Alert> getExtraPois() {
        return extraPois;
    }

    /**
     * Modifica los POIS obtenidos desde el exterior
     */
    public void setExtraPois(ArrayList<Alert> pois) {
        // The list is copied into this object's own list; null just clears the external POIs.
        extraPois.clear();
        if (pois != null) extraPois.addAll(pois);
        updateRadialPois();
    }

    /** Actualiza la lista total de POIS desde los POIS en el umbral y los externos. */
    private void updateRadialPois() {
        // In-radius POIs come first, followed by the external POIs only when filter flag 11 is
        // set.
        radialPois.clear();
        radialPois.addAll(poisInRadius);
        Settings2 settings = Settings2.getInstance();
        if (settings.filterEnabled[11]) {
            radialPois.addAll(extraPois);
        }
    }

    public static int getDbVersion() {
        int version = 0;
        try {
            String databaseName = getCurrentDbFileName();
            BufferedReader r;
            // The stored file takes priority; the asset is used only when the file is missing. Any
            // failure returns 0.
            File file = new File(RadarHelper.databaseDir + databaseName);
            if (file.exists()) {
                r = new BufferedReader(new FileReader(file));
            } else {
                InputStream iStream = RadarApp.getAppContext().getAssets().open(
                        String.format("db/%s/%s", RadarHelper.countryName, databaseName));
                r = new BufferedReader(new InputStreamReader(iStream));
            }
            String buffer = r.readLine();
            r.close();
            // The header is stored 0x10 higher like the rest of the file (see openDatabase).
            char[] header = buffer.toCharArray();
            for (int i=0; i<header.length; ++i) header[i] -= 0x10;
            String split[] = new String(header).split(";");
            version = Integer.valueOf(split[1]);
        } catch (Exception e) {
        }
        return version;
    }
}
