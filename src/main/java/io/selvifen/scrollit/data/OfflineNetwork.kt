/*
 * Reduces Android connectivity state to a NetworkKind and decides from it whether a download may
 * start. Both currentNetwork and networkKinds read the network's capabilities and pass them to
 * networkKindOf(caps), which collapses three capability flags into one kind. networkKinds sends a
 * one-off measurement first and then callback updates, and drops repeated values. downloadAllowed
 * combines a kind with the mobile-data setting into a yes or no.
 */
package io.selvifen.scrollit.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Network measurement for downloading — which is about *quality*, not just presence. A captive
 * portal (a wifi that hasn't been signed into) has the wifi transport but no verified internet,
 * so anything measuring only "wifi or not" would happily start a download that can't go through.
 */

/** Whether downloading may start under [kind]. No network or an unvalidated one never qualifies;
 *  a validated `UNMETERED` network always does, and a `METERED` one only with [allowMobileData]. */
fun downloadAllowed(kind: NetworkKind, allowMobileData: Boolean): Boolean = when (kind) {
    NetworkKind.NONE, NetworkKind.UNVALIDATED -> false
    NetworkKind.UNMETERED -> true
    NetworkKind.METERED -> allowMobileData
}

/**
 * A null capabilities object, such as when there is no active network, counts as NONE before any
 * flag is read.
 */
fun networkKindOf(caps: NetworkCapabilities?): NetworkKind {
    if (caps == null) return NetworkKind.NONE
    return networkKindOf(
        internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        unmetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
    )
}

/**
 * The order of checks matters: with internet=true, validated=false and unmetered=true the result
 * is UNVALIDATED, so a wifi that hasn't been signed into never reaches UNMETERED.
 */
fun networkKindOf(internet: Boolean, validated: Boolean, unmetered: Boolean): NetworkKind = when {
    !internet -> NetworkKind.NONE
    !validated -> NetworkKind.UNVALIDATED
    unmetered -> NetworkKind.UNMETERED
    else -> NetworkKind.METERED
}

/** The active network, measured once — for consumers that already have a [Context] and want the
 *  condition directly, without collecting the [networkKinds] flow. */
fun currentNetwork(context: Context): NetworkKind {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return NetworkKind.NONE
    // A null activeNetwork gives null capabilities, which networkKindOf(caps) maps to NONE.
    val caps = cm.activeNetwork?.let(cm::getNetworkCapabilities)
    return networkKindOf(caps)
}

/**
 * How this device is reaching the network, as a live flow: once immediately and again whenever it
 * changes (joins wifi, drops to data, regains verified internet — the captive-portal sign-in
 * included). Watches the default network via `registerDefaultNetworkCallback`.
 */
fun networkKinds(context: Context): Flow<NetworkKind> = callbackFlow {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    if (cm == null) {
        // No connectivity service means no network can be measured.
        trySend(NetworkKind.NONE)
        // callbackFlow requires awaitClose before the block returns, so NONE stays the only value
        // until the collector cancels.
        awaitClose { }
        return@callbackFlow
    }
    val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            trySend(networkKindOf(caps))
        }

        // Losing the default network reports NONE; a network that takes its place is reported
        // through onCapabilitiesChanged.
        override fun onLost(network: Network) {
            trySend(NetworkKind.NONE)
        }
    }
    // The first value is sent before registering, so collectors get one even if registration
    // fails. The callback's first report usually repeats it, and distinctUntilChanged drops that
    // repeat.
    trySend(currentNetwork(context))
    // If registration throws, the flow stays open with only the initial value.
    runCatching {
        cm.registerDefaultNetworkCallback(cb)
    }
    awaitClose {
        // Registration may have failed, in which case there is nothing to unregister.
        runCatching {
            cm.unregisterNetworkCallback(cb)
        }
    }
}.distinctUntilChanged()
