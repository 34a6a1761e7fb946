/*
 * Keeps memory use for parsed JSON bounded by dropping stale entries as new ones arrive.
 */
package io.selvifen.scrollit.data

import org.json.JSONObject

// Access-ordered cache of parsed JSON; the least recently used entry is evicted
// once more than 300 are held.
class OfflinePool : java.util.LinkedHashMap<String, JSONObject>(64, 0.75f, true) {
    /**
     * Checked after each put, so the 301st insertion removes the least recently read or written
     * key, because access order is on.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>): Boolean = size > 300
}
