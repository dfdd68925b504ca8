/*
 * Supplies one channel comparator, ordering by bouquet order, then numeric id, then stream id as a
 * string, plus a helper that reads a number string. Null channels are treated as bouquet order
 * Integer.MAX_VALUE, id 0 and stream "", so they sort after real orders.
 */
package com.bralebex.iptv.util;

import com.bralebex.iptv.data.bean.Channel;

import java.util.Comparator;

/**
 * Orders channels by bouquet order, then id, then stream id.
 */
public final class ChannelSortUtil {

    private ChannelSortUtil() {
    }

    /**
     * A null stream id compares as "", so null and empty ids tie.
     */
    public static Comparator<Channel> byBouquetOrder() {
        return (a, b) -> {
            int orderA = a != null ? a.getBouquetOrder() : Integer.MAX_VALUE;
            int orderB = b != null ? b.getBouquetOrder() : Integer.MAX_VALUE;
            if (orderA != orderB) {
                return Integer.compare(orderA, orderB);
            }
            int idA = a != null ? a.getId() : 0;
            int idB = b != null ? b.getId() : 0;
            if (idA != idB) {
                return Integer.compare(idA, idB);
            }
            String streamA = a != null ? a.getStreamId() : "";
            String streamB = b != null ? b.getStreamId() : "";
            return (streamA != null ? streamA : "").compareTo(streamB != null ? streamB : "");
        };
    }

    /** Same ordering as {@link #byBouquetOrder()}. */
    public static Comparator<Channel> byNum() {
        return byBouquetOrder();
    }

    /**
     * Blank or non-numeric text gives Integer.MAX_VALUE, so such values sort last; surrounding
     * spaces are trimmed before parsing.
     */
    public static int parseNum(String num) {
        if (num == null || num.trim().isEmpty()) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(num.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
