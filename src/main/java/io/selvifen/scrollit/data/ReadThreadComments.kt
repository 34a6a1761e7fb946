package io.selvifen.scrollit.data

import org.json.JSONObject

/** Parses the comments of a thread. */
internal suspend fun readThreadComments(json: JSONObject): List<Comment> = BrowserSource.parseComments(json)
