/*
 * Fixed-name tunnel handle for the backend; it ignores state-change callbacks, so callers query
 * the backend for the state.
 */
package com.bralebex.iptv.vpn;

import com.wireguard.android.backend.Tunnel;

public final class LookWgTunnel implements Tunnel {
    private static final String TUNNEL_NAME = "look-vpn";

    @Override public String getName() { return TUNNEL_NAME; }
    @Override public void onStateChange(State newState) { }
}
