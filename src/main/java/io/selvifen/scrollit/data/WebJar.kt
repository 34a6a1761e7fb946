/*
 * Names the four cookie jars a WebView can use. READER maps to the default jar and the others map
 * to named profiles.
 */
package io.selvifen.scrollit.data

/** Whose page a WebView is - the name of the jar its cookies live in. */
enum class WebJar(
    /**
     * The profile its cookies live in, on devices that keep them apart.
     *
     * null is the default jar every device has.
     */
    internal val profileName: String?,
) {
    READER(null),
    BROWSER("browser"),
    IMPORT("import"),
    READER_ACCOUNT("reader-account"), }
