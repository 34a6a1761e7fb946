/*
 * Keeps the launcher icon in step with the colour scheme by enabling one activity-alias and
 * disabling the other seven. apply picks the wanted IconColor and writes each alias through set,
 * which skips writes that would change nothing. Only when a write happened does it call report,
 * which reads back every alias state and the package's launcher entries and logs whether the
 * chosen alias is among them. Failures are logged to ErrorLog and never reach the caller.
 */
package io.selvifen.scrollit.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Switches the app's launcher icon to follow the colour scheme by enabling the
 * `<activity-alias>` of the matching colour and disabling all the others.
 */
object LauncherIcon {

    /**
     * DONT_KILL_APP keeps the running process alive across the component change. SYNCHRONOUS, used
     * only from Android 13 (TIRAMISU) on, commits the change before the call returns.
     */
    private val FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PackageManager.DONT_KILL_APP or
            PackageManager.SYNCHRONOUS
    } else {
        PackageManager.DONT_KILL_APP
    }

    /**
     * Make the icon match [palette]. Writes only aliases whose state must change,
     * and reports the result only when something changed.
     */
    fun apply(context: Context, palette: AppPalette, customHue: Float) {
        val packageManager = context.packageManager
        val packageName = context.packageName
        val wanted = IconColor.of(palette, customHue)
        val turnOn = ComponentName(packageName, wanted.alias)
        // The wanted alias is enabled before any other is disabled, so no step leaves all eight
        // off.
        val turnOff = IconColor.entries.filter { it != wanted }
            .map { ComponentName(packageName, it.alias) }
        try {
            // Every other alias is disabled, even after one has already changed.
            var changedIcon = set(
                packageManager,
                turnOn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            )
            // There is no early exit: every other alias is checked and written even once
            // changedIcon is true, so any stray enabled alias is cleared.
            for (component in turnOff) {
                if (set(packageManager, component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                    changedIcon = true
                }
            }
            // A call that finds every alias already in the right state writes nothing and logs
            // nothing.
            if (changedIcon) report(context, wanted)
        } catch (t: Throwable) {
            // Catching Throwable means any PackageManager failure is recorded with the wanted
            // colour, and apply then returns normally.
            ErrorLog.record("icon", "Could not switch the launcher icon", t, "wanted: ${wanted.name}")
        }
    }

    /** Write one alias's state, reporting whether anything changed. */
    private fun set(packages: PackageManager, component: ComponentName, state: Int): Boolean {
        // An alias still at COMPONENT_ENABLED_STATE_DEFAULT equals neither ENABLED nor DISABLED,
        // so the first call writes it explicitly.
        if (packages.getComponentEnabledSetting(component) == state) return false
        packages.setComponentEnabledSetting(component, state, FLAGS)
        return true
    }

    /**
     * Logs whether the switch landed: the state of every alias, and the launcher
     * entries PackageManager now reports for this package.
     */
    private fun report(context: Context, chosen: IconColor) {
        val packages = context.packageManager
        val packageName = context.packageName
        val aliases = IconColor.entries.joinToString { color ->
            val now = packages.getComponentEnabledSetting(ComponentName(packageName, color.alias))
            "${color.name}=${stateName(now)}"
        }
        // Lists this package's MAIN/LAUNCHER activities by simple class name, joined with ", ". An
        // empty result becomes "none", which never matches an alias.
        val launchers = packages.queryIntentActivities(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName),
            0,
        ).joinToString { it.activityInfo.name.substringAfterLast('.') }
            .ifEmpty { "none" }
        // Compared by the alias's simple class name.
        val applied = launchers.split(", ").contains(chosen.alias.substringAfterLast('.'))
        ErrorLog.record(
            "icon",
            if (applied) "Launcher icon switched to ${chosen.name}"
            else "Launcher icon did not switch to ${chosen.name}",
            null,
            "aliases: $aliases | the system's launcher entries now: $launchers" +
                " | Android ${Build.VERSION.SDK_INT}, ${Build.MANUFACTURER} ${Build.MODEL}",
        )
    }

    /**
     * Unknown values keep their raw number in the label.
     */
    private fun stateName(state: Int) = when (state) {
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> "default"
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> "on"
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> "off"
        else -> "state $state"
    }
}
