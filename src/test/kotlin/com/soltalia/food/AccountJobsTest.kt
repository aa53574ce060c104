/*
 * Robolectric UI tests that drive MainActivity through sign-in, registration, language switching
 * and the account page against a stub backend provided by StubRule. Tests find fields by label and
 * buttons by text, then wait for on-screen text or for the stub's recorded accounts, requests and
 * tokens to change. Stub state is read under a lock on stub.stub, since the app's requests change
 * it while the test runs. A restart helper replaces the activity so the tests can check which
 * state is persisted.
 */
package com.soltalia.food

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.soltalia.food.ui.BuyerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Provides the stub backend through stub.stub and the stored session through stub.session().
     */
    private val stub = StubRule()
    /**
     * Launches MainActivity for each test and gives access to the compose tree and the activity.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * Requires a set-text action as well as the label, so a button or plain text with the same
     * words is never matched.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * Requires a click action, so a text label with the same words is never clicked instead of the
     * button.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * The default labels are the Indonesian ones shown on first launch. Tests that switch language
     * pass their own three labels.
     */
    private fun signIn(account: String, password: String, labels: List<String> = listOf("Akun login", "Kata sandi", "Masuk")) {
        field(labels[0]).performTextReplacement(account)
        field(labels[1]).performTextReplacement(password)
        button(labels[2])
    }

    /** A new activity with a new view model, as after the app was closed. */
    private fun restart() {
        // Closing the scenario destroys the activity, so only state that was stored outside it
        // carries over.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun registerWithAChinesePhoneOpensHome() {
        button("Belum punya akun?")
        field("Akun login").performTextInput("siti")
        field("Nama").performTextInput("Siti")
        button("ID +62")
        button("CN +86")
        // Typed with a space and a dash. The assertion below expects only the digits, after the
        // chosen +86 prefix.
        field("Nomor telepon").performTextInput("138 0013-8000")
        field("Kata sandi").performTextInput("rahasia1")
        button("Daftar")
        rule.waitForText("Restoran terdekat")
        val account = synchronized(stub.stub) { stub.stub.accounts.getValue("siti") }
        // Country code and full phone are compared as one pair, so a wrong value in either field
        // fails the test.
        assertEquals("+86" to "+8613800138000", account.countryCode to account.phone)
        assertEquals("Siti", account.name)
    }

    @Test
    fun wrongPasswordAndTakenAccountStayOnTheForm() {
        signIn("buyer", "salah")
        rule.waitForText("Akun atau kata sandi salah")
        // The Password semantics key shows the field is masked. The next check confirms the typed
        // password is not shown as text.
        field("Kata sandi").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        rule.onNodeWithText("salah").assertDoesNotExist()
        button("Belum punya akun?")
        field("Nama").performTextInput("Budi")
        field("Kata sandi").performTextReplacement("buyer123")
        button("Daftar")
        // Waits for the register request itself, so the error already showing from the failed
        // sign-in is not taken as the register result.
        rule.waitUntil(10_000) { synchronized(stub.stub) { stub.stub.requests.any { it.first.endsWith("auth/register") } } }
        rule.waitForText("Akun atau kata sandi salah")
        rule.onNodeWithText("Nomor telepon").assertExists()
        // The stub still holds only its single pre-existing account, so the taken name was not
        // registered a second time.
        assertEquals(1, stub.stub.accounts.size)
    }

    @Test
    fun signInOpensHomeAndTheSessionSurvivesARestart() {
        signIn("buyer", "buyer123")
        rule.waitForText("Mie Ayam Pak Kumis")
        restart()
        rule.waitForText("Restoran terdekat")
        // The login field is absent, so the relaunched activity went straight past the form.
        rule.onNodeWithText("Akun login").assertDoesNotExist()
    }

    @Test
    fun languageSwitchesLabelsAndNamesAndSurvivesARestart() {
        button("ZH")
        rule.waitForText("登录账号")
        signIn("buyer", "buyer123", listOf("登录账号", "密码", "登录"))
        rule.waitForText("附近商家")
        rule.waitForText("鸡肉面")
        // Category names follow the language too, not only the fixed labels.
        rule.onNodeWithText("面食").assertExists()
        button("EN")
        rule.waitForText("Chicken Noodles")
        rule.onNodeWithText("Nearby stores").assertExists()
        rule.onNodeWithText("Noodles").assertExists()
        restart()
        // After the restart, names still show in English, so the language choice persisted.
        rule.waitForText("Chicken Noodles")
        rule.onNodeWithText("All food").assertExists()
    }

    @Test
    fun accountTabLoadsAndSavesTheProfile() {
        signIn("buyer", "buyer123")
        rule.waitForText("Restoran terdekat")
        button("ACCOUNT")
        rule.waitForText("Budi")
        // The phone field holds only the local digits, while the selector shows the +62 prefix.
        rule.onNode(hasText("81234567890") and hasSetTextAction()).assertExists()
        rule.onNodeWithText("Jl. Jaksa No. 5, Kebon Sirih, Jakarta Pusat 10340").assertExists()
        rule.onNodeWithText("ID +62").assertExists()
        field("Nama").performTextReplacement("Budi Santoso")
        button("ID +62")
        button("CN +86")
        field("Nomor telepon").performTextReplacement("139-0000 1111")
        field("Alamat pengantaran").performTextReplacement("Jl. Baru 1")
        button("Simpan")
        // Polling the stored phone waits until the save request has been handled.
        rule.waitUntil(10_000) { synchronized(stub.stub) { stub.stub.accounts.getValue("buyer").phone == "+8613900001111" } }
        val account = stub.stub.accounts.getValue("buyer")
        assertEquals(listOf("Budi Santoso", "+86", "Jl. Baru 1"), listOf(account.name, account.countryCode, account.deliveryAddress))
        rule.waitForText("13900001111")
        rule.onNodeWithText("CN +86").assertExists()
        // Stopping the stub makes the next save fail. The test expects that failure as the view
        // model's error text.
        stub.stub.stop()
        button("Simpan")
        rule.waitUntil(10_000) { rule.activity.viewModel().error == "Gagal menyimpan" }
    }

    @Test
    fun logOutClearsTheSessionAndLaterRequestsCarryNoToken() {
        signIn("buyer", "buyer123")
        rule.waitForText("Restoran terdekat")
        button("EN")
        button("ACCOUNT")
        button("Log out")
        rule.waitForText("Login account")
        // After logout, neither the token nor the chosen language is left in the stored session.
        assertFalse(stub.session().contains("token") || stub.session().contains("language"))
        signIn("buyer", "wrong", listOf("Login account", "Password", "Sign in"))
        rule.waitForText("Incorrect account or password")
        // The second element of a request pair is its token. Null means the failed sign-in was
        // sent without one.
        assertNull(synchronized(stub.stub) { stub.stub.requests.last().second })
        assertFalse(stub.stub.tokens.containsValue("buyer"))
    }

    @Test
    fun translationsFallBackToIndonesianThenToTheKey() {
        val vm = rule.activity.viewModel()
        val keys = BuyerViewModel.translations.getValue("id").keys
        // Every language must define exactly the same key set as Indonesian.
        BuyerViewModel.translations.values.forEach { assertEquals(keys, it.keys) }
        vm.language = "fr"
        // An unknown language falls back to the Indonesian text, and a key that is missing
        // everywhere comes back unchanged.
        assertEquals("Masuk", vm.t("login"))
        assertEquals("title", vm.t("title"))
    }
}
