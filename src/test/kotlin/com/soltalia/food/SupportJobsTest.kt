/*
 * Tests the chat screens under Robolectric against KkdStubServer with the seed buyer signed in. It
 * covers opening store and platform chats, sending text and camera photos, and the camera
 * permission flow. Each chat is reached from the store page of Mie Ayam Pak Kumis and driven
 * through its single text field and the Kirim button. Replies are appended straight to the
 * server's conversation under its lock, so the screen must pick them up by polling. Robolectric's
 * shadow activity exposes the intents the app starts and feeds back results for the camera and the
 * permission request.
 */
package com.soltalia.food

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.soltalia.food.stub.Message
import com.soltalia.food.stub.Order
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {
    private val stub = StubRule(signedIn = true)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    private val s get() = stub.stub
    private val act get() = shadowOf(rule.activity)
    /**
     * The chat input is taken to be the only node that accepts text; a second text field on screen
     * would make these lookups fail.
     */
    private val field get() = rule.onNode(hasSetTextAction())
    private val camera get() = rule.onNodeWithContentDescription("Foto langsung")

    /**
     * It waits first because the text may appear only after a reply arrives, and it clicks the
     * first match because the same text can be on several nodes.
     */
    private fun tap(text: String) {
        rule.waitForText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun openChat(button: String = "AI 助手") {
        tap("Mie Ayam Pak Kumis"); tap(button); rule.waitForText("Kirim")
    }

    private fun send(text: String) {
        field.performTextInput(text); rule.onNodeWithText("Kirim").performClick()
    }

    /**
     * single throws unless exactly one conversation of that channel exists, so the app must
     * already have opened it.
     */
    private fun reply(channel: String, text: String) = synchronized(s) {
        s.conversations.single { it.channelType == channel }.messages += Message(99, "merchant", text, "", "", 0)
    }

    @Test
    fun storeChatsAreListedInSupportAndReopened() {
        openChat("购买服务")
        rule.onNodeWithText("Mie Ayam Pak Kumis").assertIsDisplayed()
        tap("←"); tap("AI 助手"); rule.waitForText("KKD Food")
        tap("←"); rule.waitForText("购买服务")
        rule.onAllNodes(hasClickAction()).onFirst().performClick() // store back arrow
        // The support list must show the store chat, and reopening that chat must show a reply the
        // server received in the meantime.
        tap("SUPPORT"); rule.waitForText("KKD Food")
        reply("merchant", "Siap kak")
        tap("Mie Ayam Pak Kumis"); rule.waitForText("Siap kak")
        reply("merchant", "Sudah dikirim")
        tap("←")
        rule.waitForText("Balasan terakhir: Sudah dikirim", substring = true)
        rule.onNodeWithText("KKD Food").assertIsDisplayed()
    }

    @Test
    fun typedMessageIsSentAndRepliesArePolled() {
        openChat()
        send("Halo kak")
        rule.waitForText("Halo kak")
        synchronized(s) { assertEquals("Halo kak", s.conversations.single().messages.single().text) }
        reply("platform", "Baik, dicek")
        rule.waitForText("Baik, dicek")
        // Once the server is stopped, a send is reported through the view model's error as "Gagal
        // mengirim".
        s.stop()
        send("Lagi")
        rule.waitUntil(10_000) { rule.activity.viewModel().error == "Gagal mengirim" }
    }

    @Test
    fun blankCannotBeSentAndQuickReplyFillsTheField() {
        openChat()
        rule.onNodeWithText("Kirim").assertIsNotEnabled()
        field.performTextInput("   ")
        rule.onNodeWithText("Kirim").assertIsNotEnabled()
        rule.onNodeWithText("我的订单在哪里？").performClick()
        field.assertTextEquals("我的订单在哪里？")
        rule.onNodeWithText("Kirim").assertIsEnabled()
    }

    @Test
    fun cameraPhotoIsSentAsJpegImage() {
        shadowOf(rule.activity.application).grantPermissions(CAMERA)
        openChat()
        camera.performClick()
        val capture = act.nextStartedActivityForResult.intent
        assertEquals(ACTION_IMAGE_CAPTURE, capture.action)
        // The 8×8 bitmap comes back in the "data" extra, as ACTION_IMAGE_CAPTURE returns a
        // thumbnail when no output URI is given. The server then keeps the uploaded photo as
        // image/jpeg.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        act.receiveResult(capture, RESULT_OK, Intent().putExtra("data", bitmap))
        // A second node with this description appears once the sent photo shows in the chat next
        // to the camera button.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Foto langsung").fetchSemanticsNodes().size == 2 }
        synchronized(s) {
            val url = s.conversations.single().messages.single().imageUrl
            // The message's imageUrl is "/media/" plus the key of the server's media map, and the
            // first value of that entry is the stored content type.
            assertEquals("image/jpeg", s.media[url.removePrefix("/media/")]?.first)
        }
    }

    @Test
    fun cameraPermissionIsAskedAndPermanentDenialOpensSettings() {
        openChat()
        act.clearNextStartedActivities()
        val pm = shadowOf(rule.activity.packageManager)
        fun askAndAnswer(result: Int) {
            camera.performClick()
            assertArrayEquals(arrayOf(CAMERA), act.lastRequestedPermission.requestedPermissions)
            val extra = "android.content.pm.extra.REQUEST_PERMISSIONS"
            act.receiveResult(act.nextStartedActivity, RESULT_OK, // the user's answer in the system dialog
                Intent().putExtra("${extra}_NAMES", arrayOf(CAMERA)).putExtra("${extra}_RESULTS", intArrayOf(result)))
            rule.waitForIdle()
        }
        // While a rationale can still be shown, a denial starts nothing. Once it can't, a denial
        // opens this app's settings page. A grant goes straight on to the camera.
        pm.setShouldShowRequestPermissionRationale(CAMERA, true)
        askAndAnswer(PERMISSION_DENIED)
        assertNull(act.nextStartedActivity)
        pm.setShouldShowRequestPermissionRationale(CAMERA, false)
        askAndAnswer(PERMISSION_DENIED)
        val settings = act.nextStartedActivity
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.soltalia.food", settings.dataString)
        askAndAnswer(PERMISSION_GRANTED)
        assertEquals(ACTION_IMAGE_CAPTURE, act.nextStartedActivity.action)
    }

    @Test
    fun messageNamingAnOrderShowsTheOrderNumberAboveIt() {
        // The order must belong to this buyer, because the server links only message text that
        // equals one of the buyer's order numbers.
        synchronized(s) {
            s.orders += Order("KKD0001", "buyer", "m1", "Mie Ayam Pak Kumis", listOf(), 0, "delivery", "", "manual",
                "pending_payment", "", "", "", "", 0)
        }
        openChat()
        send("KKD0001")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("KKD0001").fetchSemanticsNodes().size == 2 }
        // The order number appears both as a label and as the message text. Destructuring needs
        // exactly the two nodes the wait ensured, and the label must have the smaller top.
        val (label, text) = rule.onAllNodesWithText("KKD0001").fetchSemanticsNodes().map { it.boundsInRoot.top }
        assertTrue(label < text)
    }
}
