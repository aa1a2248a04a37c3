/*
 * Key function that ignores its argument and returns null for every option.
 */
package ai.evvivio.app

internal object ProductOptionsNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
