package io.selvifen.scrollit.data

import org.json.JSONObject

/** A JSON document paired with a raw body string. */
class Extracted(val json: JSONObject, val body: String)
