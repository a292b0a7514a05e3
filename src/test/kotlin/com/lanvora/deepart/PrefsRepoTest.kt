/*
 * Stores a ResultMediaData through the IPrefsRepo from Koin and checks that it comes back only for
 * the same file path and style.
 */
package com.lanvora.deepart

import com.lanvora.deepart.data.model.ResultMediaData
import com.lanvora.deepart.data.model.ResultState
import com.lanvora.deepart.domain.model.MediaType
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.domain.repo.IPrefsRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext

class PrefsRepoTest : AppHarness() {

    @Test
    fun resultIsRememberedPerPathAndStyle() {
        // launch() comes first so that the app's Koin context is up before GlobalContext.get().
        launch()
        val prefs = GlobalContext.get().get<IPrefsRepo>()
        val style = Style("negative", "negative", "icons/negative.png", MediaType.IMAGE)
        val data = ResultMediaData(style, ResultState.SUCCESS, stylizedImageUrl = "http://host/results/o1")

        prefs.setResultMediaData("/photos/a.jpg", data, style)

        assertEquals(data, prefs.getResultMediaData("/photos/a.jpg", style))
        // A style that differs only in its id finds nothing.
        assertNull(prefs.getResultMediaData("/photos/a.jpg", style.copy(id = "night")))
        // The same style under another path finds nothing.
        assertNull(prefs.getResultMediaData("/photos/b.jpg", style))
    }
}
