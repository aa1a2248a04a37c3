/*
 * Enumerates three destinations: embedded, external or blocked.
 */
package ai.evvivio.app

enum class WebDestination {
    Embedded,
    External,
    Blocked,
}
