/*
 * Thrown by Catalog.load when the server answers 401 or 403.
 */
package ai.evvivio.app

import java.io.IOException

class CatalogAccessException : IOException()
