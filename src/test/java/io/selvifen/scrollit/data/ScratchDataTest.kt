package io.selvifen.scrollit.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchDataTest {
    @Test
    fun scratch() = runBlocking<Unit> {
        val t = DeviceTranslator.create(ApplicationProvider.getApplicationContext())
        println("SCRATCH translator=$t")
        println("SCRATCH ready=" + t?.readyLanguagesNow())
        println("SCRATCH foreign=" + t?.foreignLanguage("Das ist ein ziemlich langer deutscher Satz über Katzen und Hunde."))
        println("SCRATCH name=" + languageName("de"))
        println("SCRATCH diag=" + DiagnosticsFile.save(ApplicationProvider.getApplicationContext(), "hello"))
        t?.close()
    }
}
