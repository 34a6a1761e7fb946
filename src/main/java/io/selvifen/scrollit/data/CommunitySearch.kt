package io.selvifen.scrollit.data

/**
 * The state of a community search: the [query], whether it is still [searching],
 * the [results] and an [error] message, if any.
 */
data class CommunitySearch(
    val query: String = "",
    val searching: Boolean = false,
    val results: List<String> = emptyList(),
    val error: String? = null,
) {
    /** A finished search for a non-empty query returned nothing and no error. */
    val foundNothing: Boolean
        get() = query.isNotEmpty() && !searching && error == null && results.isEmpty()
}
