package io.selvifen.scrollit.data

import org.json.JSONObject

/** Parses the comments read so far from a partial thread. */
internal suspend fun partialParsedComments(partial: JSONObject): List<Comment> = BrowserSource.parseComments(partial)
