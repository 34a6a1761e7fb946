/*
 * Loads each post's comments into a state store reached only through `get` and `put`, keyed by
 * post name. `load` first decides from the stored `CommentsState` whether a read is needed, then
 * writes a starting state and launches the read on `scope`. The `PostSource` from `reader` may
 * stream a first partial batch before the full list, then the final state is written. Cancellation
 * and failures rewrite the state so nothing stays stuck loading. A new ordinary read for a
 * different post cancels the previous one, and `onReadStart` and `onReadEnd` bracket every
 * launched read.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.PostSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class CommentReads(
    private val scope: CoroutineScope,
    private val reader: suspend (Post) -> PostSource,
    private val get: (String) -> CommentsState?,
    private val put: (String, CommentsState) -> Unit,
    private val onReadStart: () -> Unit = {},
    private val onReadEnd: () -> Unit = {},
) {

    // Name and job of the latest non-deepen read; it is replaced but never cleared.
    private var firstRead: Pair<String, Job>? = null
    fun load(
        post: Post,
        force: Boolean = false,
        deepen: Boolean = false,
    ) {
        val existing = get(post.name)
        // Without `force`, a post that is already loading or already has comments is not fetched
        // again.
        if (!force && existing != null && (existing.loading || existing.comments.isNotEmpty())) return
        if (!force && existing?.ageGated == true) return
        // A deepen is skipped once the list is complete, while another deepen runs, or while the
        // first read is still growing; a forced plain reload also waits out a growing read.
        if (deepen && (existing?.complete == true || existing?.deepening == true)) return
        if (deepen && existing?.growing == true) return
        if (force && !deepen && existing?.growing == true) return
        // Only a read for a different post is cancelled, so a forced reload of the same post runs
        // beside its earlier read.
        if (!deepen) firstRead?.takeIf { it.first != post.name }?.second?.cancel()
        // Snapshot of the comments shown before a forced reload, restored if that reload is
        // cancelled after its partial batch.
        val rememberedComments =
            if (force && existing != null && existing.comments.isNotEmpty()) existing else null
        put(
            post.name,
            (existing ?: CommentsState()).copy(
                loading = !deepen && (existing == null || existing.comments.isEmpty() || force),
                error = null,
                deepening = deepen,
                ageGated = false,
            ),
        )
        onReadStart()
        val job = scope.launch {
            try {
                val source = reader(post)
                // Applies a partial batch only while `loading` is still true, so just the first
                // non-empty batch is shown and flips the state to growing.
                val onPartial: suspend (List<Comment>) -> Unit = { partial ->
                    ensureActive()
                    val current = get(post.name)
                    if (partial.isNotEmpty() && current != null && current.loading) {
                        put(
                            post.name,
                            current.copy(
                                loading = false,
                                comments = partial,
                                collapsed = emptySet(),
                                complete = false,
                                growing = true,
                            ),
                        )
                    }
                }
                val comments = when {
                    deepen -> source.allComments(post)
                    force -> source.reloadComments(post, onPartial)
                    else -> source.comments(post, onPartial)
                }
                val current = get(post.name)
                // Collapsed threads survive a deepen or a read that already showed a partial list,
                // since the user may have collapsed those comments; otherwise they reset.
                val collapsed = if (deepen || current?.growing == true) {
                    current?.collapsed ?: emptySet()
                } else {
                    emptySet()
                }
                // A plain read from a source that grows threads returning 40 or more comments is
                // marked incomplete so a deepen can fetch more; 39 comments counts as complete.
                val capped = !deepen && source.growsThreads && comments.size >= 40
                put(
                    post.name,
                    CommentsState(
                        loading = false,
                        comments = comments,
                        collapsed = collapsed,
                        complete = !capped,
                    ),
                )
            } catch (cancelled: CancellationException) {
                // Restores the pre-reload snapshot if a partial batch had replaced it, otherwise
                // clears only a stuck loading flag.
                val current = get(post.name)
                when {
                    current == null -> Unit
                    current.growing && rememberedComments != null -> put(
                        post.name,
                        rememberedComments.copy(
                            loading = false,
                            deepening = false,
                        ),
                    )
                    !current.growing -> if (current.comments.isEmpty() || current.loading) {
                        put(
                            post.name,
                            current.copy(loading = false, deepening = false),
                        )
                    }
                    else -> put(post.name, CommentsState())
                }
                // Rethrown so the coroutine still ends as cancelled.
                throw cancelled
            } catch (exception: Exception) {
                ErrorLog.record("comments", "Could not load comments", exception, "post: ${post.name}")
                val stateBefore = get(post.name) ?: CommentsState()
                put(
                    post.name,
                    if (stateBefore.growing && stateBefore.comments.isNotEmpty()) {
                        // The first read died partway; keep what arrived but don't mark it complete.
                        stateBefore.copy(
                            loading = false,
                            complete = false,
                            deepening = false,
                            growing = false,
                        )
                    } else {
                        // The age-gate message wins; otherwise a network message, then the
                        // exception's text, then a generic one.
                        stateBefore.copy(
                            loading = false,
                            growing = false,
                            error = if (isAgeGate(exception)) {
                                AGE_GATE_COMMENTS
                            } else {
                                networkTrouble(exception)
                                    ?: exception.message ?: "Could not load comments."
                            },
                            deepening = false,
                            ageGated = isAgeGate(exception),
                        )
                    },
                )
            }
        }
        // Runs on every ending, including cancellation and failure, so each `onReadStart` gets a
        // matching `onReadEnd`.
        job.invokeOnCompletion { onReadEnd() }
        if (!deepen) firstRead = post.name to job
    }
}
