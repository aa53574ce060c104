/*
 * Ties each test to a fresh KkdStubServer on a free port: before starts it and points the kkd.api
 * and kkd.media properties at its URL, and after stops it. The helpers below wait up to ten
 * seconds for text and fetch the activity's BuyerViewModel.
 */
package com.soltalia.food

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.soltalia.food.ui.BuyerViewModel
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.soltalia.food.stub.KkdStubServer
import org.junit.rules.ExternalResource

/**
 * Starts the backend stand-in for one test and points the app's API and media settings at it.
 * With signedIn, the seed buyer's session is saved first, as an earlier sign-in leaves it.
 */
class StubRule(private val signedIn: Boolean = false) : ExternalResource() {
    lateinit var stub: KkdStubServer

    override fun before() {
        stub = KkdStubServer().start()
        System.setProperty("kkd.api", stub.baseUrl)
        System.setProperty("kkd.media", stub.baseUrl)
        if (signedIn) {
            // The token is registered on the server for "buyer" and saved in the app's session
            // preferences. Requests that carry it are then answered as that account.
            stub.tokens["seed-token"] = "buyer"
            // commit writes synchronously, so the token is stored before the compose rule launches
            // the activity.
            session().edit().putString("token", "seed-token").commit()
        }
    }

    override fun after() = stub.stop()

    fun session() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kkd_buyer_session", Context.MODE_PRIVATE)
}

/** Network replies arrive on other threads, so the UI is awaited rather than assumed. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The activity's view model, the one its screens use. */
fun ComponentActivity.viewModel() = ViewModelProvider(this)[BuyerViewModel::class.java]
