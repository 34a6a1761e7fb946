package io.selvifen.scrollit

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.OfflineMode
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditPages
import io.selvifen.scrollit.data.dataStore
import io.selvifen.scrollit.stubs.RedditStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * A first run of the app on the Reddit stand-in (stubs/) with its sample data: order it before the
 * compose rule that starts MainActivity.
 */
internal class FirstRunStandIn : ExternalResource() {
    private val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var standIn: RedditStandIn

    override fun before() {
        standIn = RedditStandIn()
        System.setProperty(RedditPages.BASE_PROPERTY, standIn.base)
        // The store is shared by the tests of one run, so it is emptied.
        runBlocking {
            context.dataStore.edit { it.clear() }
            Prefs(context).setBrowserSource(false)
            // No downloading ahead, whose requests would queue before the feed's.
            Prefs(context).setOfflineMode(OfflineMode.OFF)
        }
        onlineNetwork(context)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    override fun after() {
        System.clearProperty(RedditPages.BASE_PROPERTY)
        standIn.stop()
    }
}
