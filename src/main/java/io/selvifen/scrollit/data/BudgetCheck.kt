/*
 * Holds a room value and dropped strings, empty unless given.
 */
package io.selvifen.scrollit.data

data class BudgetCheck(val room: Long, val dropped: Set<String> = emptySet())
