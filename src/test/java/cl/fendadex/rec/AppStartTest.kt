package cl.fendadex.rec

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** The app starts as Android starts it: RecApp, then MainActivity on the home screen. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {

    // Robolectric runs no start-up provider, so WorkManager is set up here before the activity.
    @get:Rule(order = 0)
    val workManager = object : ExternalResource() {
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeAsksForConsentBeforeRecording() {
        assertTrue(compose.activity.application is RecApp)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Antes de grabar")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Rec").assertExists()
        compose.onNodeWithText("Iniciar").assertIsNotEnabled()

        compose.onNodeWithText("Entiendo").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Iniciar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Antes de grabar").assertDoesNotExist()
    }
}
