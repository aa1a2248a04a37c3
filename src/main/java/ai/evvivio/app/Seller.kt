/*
 * Describes a seller and whether the user follows or may follow them.
 */
package ai.evvivio.app

data class Seller(val id: String, val name: String, val isFollowing: Boolean, val canFollow: Boolean)
