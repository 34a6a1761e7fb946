/*
 * Forwards settings changes into persistent storage without blocking the caller: each setter
 * starts a coroutine in viewModelScope that makes one Prefs write. A write still pending when the
 * view model is cleared is cancelled along with that scope.
 */
package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.TranslateMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Setters that save each user preference through the shared Prefs store,
// each run in the view model's scope.
class FeedViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Built from the Application rather than an Activity, so this store lives as long as the view
     * model does, across configuration changes.
     */
    private val prefs = Prefs(app)

    /**
     * Each setter returns the launched Job from its expression body, so a caller can join it to
     * wait for the write.
     */
    fun setBlockAds(value: Boolean) = viewModelScope.launch { prefs.setBlockAds(value) }
    fun setBlockPopups(value: Boolean) = viewModelScope.launch { prefs.setBlockPopups(value) }
    fun setShowNextComment(value: Boolean) = viewModelScope.launch { prefs.setShowNextComment(value) }
    fun setFullSizePictures(value: Boolean) = viewModelScope.launch { prefs.setFullSizePictures(value) }
    fun setHaptics(value: Boolean) = viewModelScope.launch { prefs.setHaptics(value) }
    fun setYouTubeLinksToApp(value: Boolean) = viewModelScope.launch { prefs.setYouTubeLinksToApp(value) }
    fun setAutoplayTheatre(value: Boolean) = viewModelScope.launch { prefs.setAutoplayTheatre(value) }
    fun setHideAutoModerator(value: Boolean) = viewModelScope.launch { prefs.setHideAutoModerator(value) }
    fun setManualComments(value: Boolean) = viewModelScope.launch { prefs.setManualComments(value) }
    fun setKeepScreenOnForVideo(value: Boolean) = viewModelScope.launch { prefs.setKeepScreenOnForVideo(value) }
    fun setTranslateMode(value: TranslateMode) = viewModelScope.launch { prefs.setTranslateMode(value) }
}
