/*
 * Wraps a reply read so every outcome leaves one timeline mark, timed from when comments were
 * asked for; failures are logged and rethrown unchanged.
 */
package io.selvifen.scrollit.data

import org.json.JSONObject

/**
 * Runs a reply read and marks on the timeline how it ended: how many comments it read, or the
 * exception that ended it, which is then rethrown.
 */
internal suspend fun timedRead(post: Post, asked: Long, read: suspend () -> JSONObject): JSONObject =
    try {
        val json = read()
        val comments = json.optJSONArray("comments")
        // A missing comments array is logged as 0 read.
        Timeline.mark("comments ${post.name}: ${comments?.length() ?: 0} read, ${Timeline.took(asked)} from asking")
        json
    } catch (e: Exception) {
        Timeline.mark(
            "comments ${post.name}: ended after ${Timeline.took(asked)}: ${e.javaClass.simpleName}: ${e.message}"
        )
        throw e
    }
