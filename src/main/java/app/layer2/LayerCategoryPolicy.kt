package app.layer2

/**
 * Checks on the render categories of the clips in a layer.
 */
internal object LayerCategoryPolicy {
    fun allCategoriesNone(
        categories: Collection<RenderCategory>,
        containsText: Boolean,
    ): Boolean {
        // An empty collection gives false, and text always gives false.
        return !containsText && categories.isNotEmpty() && categories.all { it == RenderCategory.NONE }
    }

    fun anyCategoryActive(
        categories: Collection<RenderCategory>,
        containsText: Boolean,
    ): Boolean {
        // Text forces false regardless of categories.
        return !containsText && categories.any { it != RenderCategory.NONE }
    }
}
