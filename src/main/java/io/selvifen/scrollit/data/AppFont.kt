/*
 * Choices of app font, each carrying the label shown to users.
 */
package io.selvifen.scrollit.data

enum class AppFont(val label: String) {
    SYSTEM("System"),
    INTER("Inter"),
    LITERATA("Literata"),
    MONO("Mono"),
}
