/*
 * Cart failure with a user-facing message, catchable as an IOException.
 */
package ai.evvivio.app

import java.io.IOException

internal class ShoppingException(message: String) : IOException(message)
