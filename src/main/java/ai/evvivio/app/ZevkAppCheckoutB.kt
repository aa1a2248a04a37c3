package ai.evvivio.app

import androidx.compose.runtime.MutableState

/**
 * Holds the state holders rather than their values, so each call passes current state to
 * zevkAppCheckout.
 */
private class ZevkAppCheckoutB(
    private val model: CatalogViewModel,
    private val checkoutAfterSignIn: MutableState<Boolean>,
    private val webTitle: MutableState<String>,
    private val webPath: MutableState<String>,
    private val optionsId: MutableState<String>,
    private val cartSheet: MutableState<Boolean>,
    private val checkoutPending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = zevkAppCheckout(model, checkoutAfterSignIn, webTitle, webPath, optionsId, cartSheet, checkoutPending)
}
