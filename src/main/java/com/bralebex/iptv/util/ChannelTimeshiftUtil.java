package com.bralebex.iptv.util;

import com.bralebex.iptv.data.bean.Channel;
import com.google.gson.JsonObject;

/**
 * Maps live-channel JSON to catch-up (archive) settings.
 * <ul>
 *   <li>{@code tv_archive_duration} — catch-up duration when present</li>
 *   <li>{@code tv_archive} — archive flag; if duration is absent, it is mapped to a duration</li>
 * </ul>
 */
public final class ChannelTimeshiftUtil {

    /** Archive values above this are not treated as a duration. */
    private static final long ARCHIVE_ID_THRESHOLD = 100L;

    private ChannelTimeshiftUtil() {
    }

    /**
     * Timeshift is on when the stored duration is non-empty and not "-" or "0".
     */
    public static boolean isEnabled(Channel channel) {
        return channel != null && isEnabled(channel.getTvArchiveDuration());
    }

    /**
     * Only "", "-" and "0" after trimming count as off. Any other text, e.g. "00" or "abc", counts
     * as on.
     */
    public static boolean isEnabled(String durationRaw) {
        if (durationRaw == null) {
            return false;
        }
        String value = durationRaw.trim();
        if (value.isEmpty() || "-".equals(value) || "0".equals(value)) {
            return false;
        }
        return true;
    }

    /**
     * Reads archive fields in priority order: duration first, then archive flag fallback.
     */
    public static void applyFromJson(Channel channel, JsonObject object) {
        if (channel == null || object == null) {
            return;
        }

        // Both fields read null when absent or JSON null. Gson's getAsString throws for object or
        // array values.
        String durationRaw = readString(object, "tv_archive_duration");
        String archiveRaw = readString(object, "tv_archive");

        // The raw archive flag is stored whenever present, even when the duration field wins
        // below.
        if (archiveRaw != null) {
            channel.setTvArchive(archiveRaw);
        }

        // A present duration, even an empty one, wins over the flag. Normalizing turns "" into
        // "0".
        if (durationRaw != null) {
            channel.setTvArchiveDuration(normalizeDuration(durationRaw));
            return;
        }

        // No tv_archive_duration — map the flag to a duration value.
        if (archiveRaw != null) {
            // When neither field is present, the channel's existing duration is left unchanged.
            channel.setTvArchiveDuration(legacyArchiveAsDuration(archiveRaw));
        }
    }

    /**
     * Archive length in minutes: the archive days times 1440, or 0 when timeshift is off, the
     * channel is null or the duration is not a number.
     */
    public static int getArchiveMinutes(Channel channel) {
        if (!isEnabled(channel)) {
            return 0;
        }
        try {
            return Integer.parseInt(channel.getTvArchiveDuration().trim()) * 1440;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Value for the {@code tv_archive_duration} database column. */
    public static String forDatabase(Channel channel) {
        // A null channel or a null duration is stored as "0".
        if (channel == null) {
            return "0";
        }
        String duration = channel.getTvArchiveDuration();
        if (duration != null) {
            return normalizeDuration(duration);
        }
        return "0";
    }

    private static String normalizeDuration(String raw) {
        String value = raw.trim();
        if (value.isEmpty() || "0".equals(value)) {
            return "0";
        }
        return value;
    }

    /**
     * Numeric flags map as follows: "0" gives "0", "7" gives "7", "100" gives "100", "101" gives
     * "1". Non-numeric text is returned trimmed.
     */
    private static String legacyArchiveAsDuration(String archiveRaw) {
        String value = archiveRaw.trim();
        try {
            long numeric = Long.parseLong(value);
            if (numeric == 0L) {
                return "0";
            }
            if (numeric <= ARCHIVE_ID_THRESHOLD) {
                return String.valueOf(numeric);
            }
            // Large values carry no usable duration.
            return "1";
        } catch (NumberFormatException e) {
            if ("0".equalsIgnoreCase(value)) {
                return "0";
            }
            return value;
        }
    }

    private static String readString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        return object.get(key).getAsString();
    }
}
