/*
 * Names the five hotspot states; for example, state 13 less 10 gives ordinal 3,
 * HOTSPOT_STATE_ENABLED.
 */
package com.cyrimex.senestro.core.library.enums;

/**
 * Hotspot states in the order of WifiManager's AP states (10 disabling to 14 failed), so a state
 * less 10 is its ordinal.
 */
public enum WiFiHotspotEnums {
    HOTSPOT_STATE_DISABLING,
    HOTSPOT_STATE_DISABLED,
    HOTSPOT_STATE_ENABLING,
    HOTSPOT_STATE_ENABLED,
    HOTSPOT_STATE_FAILED
}
