package io.selvifen.scrollit.data

import org.json.JSONObject

/** Runs the timed thread read. */
internal suspend fun threadJsonTimed(timed: suspend () -> JSONObject): JSONObject = timed()
