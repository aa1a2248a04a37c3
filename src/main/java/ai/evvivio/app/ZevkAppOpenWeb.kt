package ai.evvivio.app

import androidx.compose.runtime.MutableState

private class ZevkAppOpenWeb(
    private val webTitle: MutableState<String>,
    private val webPath: MutableState<String>,
    private val optionsId: MutableState<String>,
    private val cartSheet: MutableState<Boolean>,
) : (String, String) -> Unit {
    override fun invoke(title: String, path: String) = zevkAppOpenWeb(webTitle, webPath, optionsId, cartSheet, title, path)
}
