package io.selvifen.scrollit.data

import org.json.JSONObject

/**
 * Sees a source answer a request.
 */
interface PayloadObserver {
    /** A listing page arrived. */
    fun listed(json: JSONObject)

    /** A thread arrived, for [post]. */
    fun threadRead(post: Post, json: JSONObject)
}
