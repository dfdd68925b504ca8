package com.bralebex.iptv.util;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Pilot build read from the {@code pilot} object of the version record:
 * {@code {"version": int, "downloadUrl": str, "realAppUrl": str, "lineIds": ["LINE", ...]}}.
 * It is offered only to the boxes whose line id ({@link BoxLineId}) is listed.
 */
public final class VersionPilotConfig {

    public int version;
    public String downloadUrl;
    public String realAppUrl;
    public final Set<String> lineIds = new HashSet<>();

    private VersionPilotConfig() {
    }

    /**
     * Returns null unless "pilot" holds a positive version, a non-empty downloadUrl and at least
     * one line id. Any JSON type error also yields null.
     */
    public static VersionPilotConfig fromJson(JSONObject root) {
        if (root == null || !root.has("pilot")) {
            return null;
        }
        try {
            JSONObject pilotJson = root.getJSONObject("pilot");
            VersionPilotConfig cfg = new VersionPilotConfig();
            cfg.version = pilotJson.optInt("version");
            cfg.downloadUrl = pilotJson.optString("downloadUrl");
            if (pilotJson.has("realAppUrl")) {
                cfg.realAppUrl = pilotJson.getString("realAppUrl");
            }
            JSONArray ids = pilotJson.optJSONArray("lineIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = ids.getString(i).trim().toUpperCase();
                if (!id.isEmpty()) {
                    cfg.lineIds.add(id);
                }
            }
            if (cfg.version > 0 && !TextUtils.isEmpty(cfg.downloadUrl) && !cfg.lineIds.isEmpty()) {
                return cfg;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** True when this box's line id is in the pilot list. */
    public boolean appliesTo(Context context) {
        return lineIds.contains(BoxLineId.get(context));
    }
}
