package com.bridemex.radarbot.alert;

import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.RadarApp;

import java.util.ArrayList;
import java.util.HashMap;

    /**
     * Tipo de radar.
     */
    public class RadarType {
        public int typeId;
        public String typeName;
        public boolean hasLimit;
        public String imageFormat;
        /**
         * A value of 0 makes getWarningDistance fall back to the per-speed distance table.
         */
        public int distanceWarning;

        /**
         * Velocidades que están incluidas en la base de datos para este tipo de radar.
         */
        public ArrayList<Integer> speedWarnings = new ArrayList<Integer>();

        /**
         * Nombres en caché.
         */
        String cachedName, cachedLocalName;

        /**
         * Genera el nombre de una imagen a partir del formato de este tipo de radar.
         * @param kind   Tipo de imagen
         * @param poi    POI del que se toman la velocidad y el tipo de aviso
         * @return   Nombre de la imagen
         */
        public String buildImageName(char kind, Alert poi) {
            // Fills the type's image format with the image kind, the POI's speed limit and its
            // nameIndex.
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("type", kind);
            dict.put("speed", poi.speedLimit);
            dict.put("alert_type", poi.nameIndex);
            return StringUtils.substitute(imageFormat, dict);
        }

        /**
         * Obtiene el identificador del recurso dibujable de este tipo de radar para una velocidad.
         */
        public int getImageResource(int speed) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            // Always asks for the large image, and no alert_type is provided.
            dict.put("type", "i");
            dict.put("speed", speed);
            String name = StringUtils.substitute(imageFormat, dict);
            return RadarApp.getInstance().getDrawableId(name);
        }

        /** Obtiene el nombre del radar de la lista radar_name. */
        private String getName() {
            if (cachedName == null) {
                String[] nameList = RadarApp.getAppContext().getResources().getStringArray(R.array.radar_name);
                cachedName = nameList[typeId];
            }
            return cachedName;
        }

        /**
         * Obtiene el nombre localizado del radar según el idioma activo.
         */
        private String getLocalizedName() {
            // buscamos el recurso correspondiente
            if (cachedLocalName == null) {
                // For example, typeId 3 looks for the string radar_name_3_0. If it does not exist,
                // the radar_name list entry is used.
                String baseId = StringUtils.format("radar_name_%d_0", typeId);
                int resId = RadarApp.getInstance().getResourceId(baseId, "string");
                // The name is cached on first use, so it does not follow a language change made
                // later.
                cachedLocalName = resId != 0 ? RadarApp.getAppContext().getString(resId) : getName();
            }
            return cachedLocalName;
        }

        /**
         * Si kind != 0, obtiene el nombre de la lista radar_name.
         * Si kind == 0, obtiene el nombre localizado o, si no existe, el de la lista.
         */
        public String getDisplayName(int kind) {
            return kind != 0 ? getName() : getLocalizedName();
        }
    }
