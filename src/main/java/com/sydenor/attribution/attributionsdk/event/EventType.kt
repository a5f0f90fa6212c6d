/*
 * Names the built-in event types; InstallReferrerHelper sends STORE_INSTALL_REFERRER by its name.
 */
package com.sydenor.attribution.attributionsdk.event

enum class EventType {
    AS_SESSION_INITIALIZE,
    AS_FIRST_OPEN_INSTALL,
    AS_APP_UPDATE,
    STORE_INSTALL_REFERRER
}
