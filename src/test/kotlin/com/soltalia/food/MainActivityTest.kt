/*
 * Launches MainActivity under Robolectric without StubRule, so no session token is saved
 * beforehand. It then checks that the app opens on the form showing "Akun login" and "Kata sandi",
 * with "Masuk" on two nodes.
 */
package com.soltalia.food

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreenWithoutASavedSession() {
        // the title and the button
        rule.onAllNodesWithText("Masuk").assertCountEquals(2)
        rule.onNodeWithText("Akun login").assertIsDisplayed()
        rule.onNodeWithText("Kata sandi").assertIsDisplayed()
    }
}
