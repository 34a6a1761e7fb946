/*
 * Keeps one ExoPlayer for the video the screen is on and shows it in at most one view. [player]
 * builds the player or reuses it, and [attach] and [detach] move it between views. The listener
 * from [fallsThrough] steps through the renditions on each playback error and sets [failure] once
 * none are left. [failureOf], [retry] and [isPlaying] read that state, keyed by the first
 * rendition's URL, which is the same value [streamOf] gives. For example, a video with DASH and
 * MP4 URLs plays DASH; on a DASH error it moves to MP4, and if MP4 also fails it is recorded as
 * failed.
 */
package io.selvifen.scrollit.ui

import android.content.Context

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.Media
import io.selvifen.scrollit.data.VideoCache

/**
 * The single owner of the app's video playback: one player for the current video, replaced when a
 * different video is asked for, and shown in at most one [PlayerView] at a time.
 *
 * Playback is marked as media and the player handles audio focus itself. A video's renditions are
 * tried in [playbackOrder]; when none of them will play, [failureOf] reports what was tried so the
 * screen can show that instead of the buffering spinner. The failure lives on this holder so it
 * survives the screen being recreated.
 */
class VideoHolder {

    /** The player for the current video, or `null` before the first playable one. */
    private var player: ExoPlayer? = null

    /** The URL of the first rendition of the video the player is currently loaded for. */
    private var key: String? = null

    /**
     * The renditions of the video the player is currently on, in the order worth trying them.
     * `null` until [player] first loads a video.
     */
    private var fallback: VideoFallback? = null

    /** A video no rendition of which would play, keyed by its first rendition's URL, with what was tried. */
    private var failure: Failure? by mutableStateOf(null)

    /** The view currently rendering the shared player, so a new view can take it from the old one. */
    private var showing: PlayerView? = null

    /**
     * The player loaded with [video], created on first use, or `null` when the video has no stream
     * at all. If the player is already loaded with this video it's returned as-is, restarted from the
     * first rendition if every rendition had failed.
     */
    fun player(context: Context, video: Media.Video): ExoPlayer? {
        val order = playbackOrder(video)
        // A video with no non-blank URL gets no player, and the current player, if any, is left as
        // it is.
        val source = order.firstOrNull() ?: return null
        val existing = player

        // Two videos count as the same when their first rendition URLs match, even if their later
        // renditions differ.
        if (existing != null && key == source.url) {
            val failed = fallback?.exhausted == true
            // Asking again for a video that failed on every rendition starts it over from the
            // first rendition and clears the failure card.
            if (failed) restart(existing)
            return existing
        }

        // Frees the old player and clears its view, key, fallback and failure before the new video
        // takes over.
        release()
        val shared = ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setMediaSourceFactory(VideoCache.mediaSourceFactory(context))
            // Smaller buffer targets than the default, so short clips start playing sooner.
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs= */ 15_000,
                        /* maxBufferMs= */ 30_000,
                        /* bufferForPlaybackMs= */ 1_000,
                        /* bufferForPlaybackAfterRebufferMs= */ 2_000,
                    )
                    .build(),
            )
            .build()
            .also {
                // Loops the current item, so a short clip replays until it is paused.
                it.repeatMode = Player.REPEAT_MODE_ONE
                // When the video starts failing, try the next rendition in order instead of showing
                // the spinner.
                it.addListener(fallsThrough(it))
            }

        // The key, player and fallback are all set before prepare, so the listener's identity
        // check and its fallback read see this video.
        key = source.url
        player = shared
        fallback = VideoFallback(order)
        shared.setMediaItem(mediaItemOf(source))
        shared.prepare()
        return shared
    }

    /** The text to show in place of a video that can't be played, or `null` if [forKey] plays (or hasn't failed). */
    fun failureOf(forKey: String?): String? = failure?.takeIf { it.key == forKey }?.tried

    /**
     * Try a failed video once more from its first rendition and play it. A no-op unless [forKey] is
     * the current video and all of its renditions had failed.
     */
    fun retry(forKey: String?) {
        // There is nothing to retry without a player, a matching key, and renditions that have all
        // failed.
        val shared = player ?: return
        if (forKey == null || key != forKey) return
        if (fallback?.exhausted != true) return

        restart(shared)
        // Unlike reuse through [player], a retry also resumes playback.
        shared.play()
    }

    /** Whether the shared player is actually playing the video for [forUri], its failure card aside. */
    fun isPlaying(forUri: String?): Boolean = forUri != null && key == forUri &&
        fallback?.exhausted != true && player?.playWhenReady == true

    /** Show the shared player in [view], first clearing it from whichever view showed it before. */
    fun attach(view: PlayerView, to: ExoPlayer) {
        val before = showing
        // When the view is already the showing one, it is only re-pointed if it holds a different
        // player.
        if (before === view) {
            if (view.player !== to) view.player = to
            return
        }

        // The old view drops the player first, so two views never render it at the same time.
        before?.player = null
        showing = view
        view.player = to
    }

    /** Clear [view]'s player; if it was the view showing the shared player, pause playback too. */
    fun detach(view: PlayerView) {
        // Any view is cleared, but playback pauses only when the view was the one showing the
        // player, so detaching a stale view does not stop the video.
        view.player = null

        if (showing === view) {
            showing = null
            player?.pause()
        }
    }

    /** Stop playback and free the player, forgetting the current video and any failure. */
    fun release() {
        // The view lets go of the player before the player is released.
        showing?.player = null
        showing = null
        player?.release()
        player = null
        key = null
        fallback = null
        // Because failure is Compose state, clearing it recomposes any screen still showing a
        // failure card.
        failure = null
    }

    /** Point the shared [held] player back at the first rendition, forgetting any earlier failure. */
    private fun restart(held: ExoPlayer) {
        // The failure is cleared even when no fallback exists and the method returns early.
        failure = null

        val source = fallback?.restart() ?: return

        // Setting a new item needs prepare before it loads.
        held.setMediaItem(mediaItemOf(source))
        held.prepare()
    }

    /**
     * A listener that walks a failed video down the current [fallback] chain: a rendition that would
     * not play loads the next one instead, and a video whose last rendition also fails is recorded as
     * un-playable rather than left on the buffering spinner.
     */
    private fun fallsThrough(exo: ExoPlayer) = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // The holder has since moved on to another player.
            if (player !== exo) return
            // With no fallback or no current rendition, the error is ignored and nothing more is
            // tried.
            val set = fallback ?: return
            val source = set.current ?: return
            val reason = reasonOf(error.errorCodeName)

            // fail records the reason against the current rendition and returns the next one to
            // try, or null when none remain.
            val next = set.fail(reason)
            if (next != null) {
                // Record why this rendition failed, then try the next one from the same position.
                ErrorLog.record(
                    kind = "video",
                    summary = "Video would not play as ${source.format.label} ($reason); " +
                        "trying ${next.format.label}",
                    throwable = error,
                    detail = "url: ${source.url}",
                )

                exo.setMediaItem(mediaItemOf(next), exo.currentPosition)
                exo.prepare()
            } else {
                // The last rendition too, so there is nothing left to try: this video won't play.
                ErrorLog.record(
                    kind = "video",
                    summary = "Video would not play",
                    throwable = error,
                    detail = "url: ${source.url} | ${set.summary}",
                )

                // Key is normally set here; the current rendition's URL is used only if it is
                // null. The failure is keyed like [failureOf]'s argument, so only that video's
                // screen sees it.
                failure = Failure(key = key ?: source.url, tried = set.summary)
            }
        }
    }

    /** A rendition as a media item, with its MIME type stated outright. */
    private fun mediaItemOf(source: VideoSource): MediaItem = MediaItem.Builder()
        .setUri(source.url)
        .setMimeType(source.format.mimeType)
        .build()

    /** A video that will not play at any rendition, and what was tried. */
    private data class Failure(val key: String, val tried: String)
}

/**
 * The app's [VideoHolder], provided once so every screen that plays video shares the same one. A
 * static local: the holder is not expected to change, so it never needs to be observed for changes.
 */
val LocalVideoHolder: ProvidableCompositionLocal<VideoHolder> = staticCompositionLocalOf { VideoHolder() }

/**
 * The order to try a video's renditions in: DASH first, then HLS, then the plain MP4 file.
 *
 * Only entries with a non-blank URL count, and they are deduplicated by URL so the same stream is
 * never tried twice.
 */
fun playbackOrder(video: Media.Video): List<VideoSource> =
    listOf(
        video.dashUrl?.takeIf { it.isNotBlank() }?.let { VideoSource(VideoFormat.DASH, it) },
        video.hlsUrl?.takeIf { it.isNotBlank() }?.let { VideoSource(VideoFormat.HLS, it) },
        video.fallbackUrl?.takeIf { it.isNotBlank() }?.let { VideoSource(VideoFormat.MP4, it) },
    ).filterNotNull().distinctBy { it.url }

/** The URL of the first rendition in [playbackOrder] for [video], or `null` if it has none. */
fun streamOf(video: Media.Video): String? = playbackOrder(video).firstOrNull()?.url

/**
 * Reduces a [PlaybackException.getErrorCodeName] to a short lowercase phrase, e.g.
 * `ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED` → "parsing container unsupported", or
 * `ERROR_CODE_IO_BAD_HTTP_STATUS` → "io bad http status".
 */
fun reasonOf(errorCodeName: String): String = errorCodeName
    .lowercase()
    .replace('_', ' ')
    .removePrefix("error code ")
