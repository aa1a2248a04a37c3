/*
 * Exposes the ProductOption::sku property reference as a function from an option to its sku.
 */
package ai.evvivio.app

internal inline val ProductOptionSku
  get() = ProductOption::sku
