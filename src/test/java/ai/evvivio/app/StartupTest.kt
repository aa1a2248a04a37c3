package ai.evvivio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    private val store = StoreServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(store).around(compose)

    @Test
    fun connectingToTheStoreShowsTheFeed() {
        compose.waitForText("Couldn’t load the catalog", timeout = 30_000)
        compose.connectTo(store.url)
        compose.waitForText("Basket", substring = true)
    }
}
