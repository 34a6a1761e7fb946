/*
 * Choices for keeping offline content, ordered from never to even when closed.
 */
package io.selvifen.scrollit.data

/**
 * When offline content is kept; [label] is the text shown for each choice.
 */
enum class OfflineMode(val label: String) {
    OFF("Off"),
    WHILE_OPEN("While open"),
    ALSO_CLOSED("Also when closed"),
}
