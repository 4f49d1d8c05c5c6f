/*
 * Connectivity levels the monitor reports; only ONLINE counts as usable.
 */
package no.evvilin.pos

enum class NetworkState {
    ONLINE,
    CAPTIVE_PORTAL,
    NO_INTERNET,
    OFFLINE;

    val isUsable: Boolean
        get() = this == ONLINE
}
