/*
 * Immutable result of a config request, built only through its two factories. notRequired carries
 * a reason and no config; connected carries the config text and client name with a null reason.
 * LookVpnManager reads vpn, configText and reason.
 */
package com.bralebex.iptv.vpn;

public final class VpnConfigResponse {
    public final boolean vpn;
    public final String reason;
    public final String country;
    public final String configText;
    public final String clientName;

    private VpnConfigResponse(boolean vpn, String reason, String country, String configText, String clientName) {
        this.vpn = vpn;
        this.reason = reason;
        this.country = country;
        this.configText = configText;
        this.clientName = clientName;
    }

    public static VpnConfigResponse notRequired(String reason, String country) {
        return new VpnConfigResponse(false, reason, country, null, null);
    }

    public static VpnConfigResponse connected(String country, String configText, String clientName) {
        return new VpnConfigResponse(true, null, country, configText, clientName);
    }
}
