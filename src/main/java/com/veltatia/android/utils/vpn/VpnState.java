/*
 * Lists the connection states a VPN can report: in-progress states for connecting and
 * disconnecting, cancelled, settled states such as connected and idle, and fallbacks for unusable
 * or unknown.
 */
package com.veltatia.android.utils.vpn;

public enum VpnState {

    /**
     * State. Connecting
     */
    CONNECTING,

    /**
     * State. Disconnecting
     */
    DISCONNECTING,

    /**
     * State. Cancelled
     */
    CANCELLED,

    /**
     * Gov state. Connected
     * 
     */
    CONNECTED,

    /**
     * Gov no state. Idle
     * 
     */
    IDLE,

    /**
     * Gov no state.Unable to communication with McApiService
     */
    UNUSABLE,

    /**
     * Gov no state. Unknown state
     */
    UNKNOWN
}
