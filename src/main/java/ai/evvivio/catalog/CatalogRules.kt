package ai.evvivio.catalog

object CatalogRules {
    const val catalogPath = "/api/mobile_catalog.php"

    /**
     * Returns -1 only for an empty list. For ["red","blue"], "green" with fallback "blue" gives 1.
     */
    fun selectedColorIndex(
        colorCodes: List<String>,
        requestedCode: String?,
        fallbackCode: String? = null,
    ): Int {
        if (colorCodes.isEmpty()) return -1

        val requestedIndex = colorCodes.indexOf(requestedCode)
        if (requestedIndex >= 0) return requestedIndex

        // Falls back to the first color when the fallback code is not present either.
        return colorCodes.indexOf(fallbackCode).coerceAtLeast(0)
    }

    /**
     * An empty search matches every text.
     */
    fun matchesSearch(search: String, searchableText: String): Boolean {
        return searchableText.contains(search, ignoreCase = true)
    }
}
