/*
 * Loading, ready with products, or error; Error can flag that access is required.
 */
package ai.evvivio.app

sealed interface CatalogState {
    data object Loading : CatalogState
    data class Ready(val products: List<Product>) : CatalogState
    data class Error(val accessRequired: Boolean = false) : CatalogState
}
