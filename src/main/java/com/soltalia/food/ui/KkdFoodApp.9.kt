package com.soltalia.food.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

private val Cream = Color(0xFFF7F2E8)

private val Paper = Color(0xFFFFFCF6)

@Composable
private fun ChatScreen(vm: BuyerViewModel, back: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    val context = LocalContext.current

    // The preview contract returns null when the capture is cancelled; only a real bitmap is sent.
    val camera =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
                if (bitmap != null) vm.send(image = bitmap)
            }

    val cameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) camera.launch(null)
            else {
                val activity = context.findActivity()
                // After a denial, a false rationale flag means the user chose not to be asked
                // again. With no Activity in reach the denial is treated as non-permanent, so
                // settings are never opened.
                val permanent =
                    activity != null &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.CAMERA,
                        )
                // Once the permission is permanently denied, only the app settings can grant it
                if (permanent) {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                }
            }
        }

    // Poll the open conversation for new messages while it stays active
    LaunchedEffect(vm.activeConversation?.no) {
        // The condition is re-read on each pass, so polling stops once the conversation is closed.
        // The effect restarts when the conversation number changes and is cancelled when this
        // screen leaves composition.
        while (vm.activeConversation != null) {
            vm.refreshMessages()
            delay(2000)
        }
    }

    // Keyed on the message count, so only added or removed messages scroll the list, not edits to
    // existing ones. The empty check avoids scrolling to index -1.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.lastIndex)
    }

    Scaffold(
        topBar = {
            AppHeader(
                title = vm.activeConversation?.title ?: vm.t("support"),
                vm = vm,
                back = back,
            )
        },
        bottomBar = {
            Surface(color = Paper, shadowElevation = 12.dp) {
                // imePadding keeps the input row above the on-screen keyboard.
                Row(Modifier.fillMaxWidth().imePadding().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = { Text(vm.t("askQuestion")) },
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier.weight(1f),
                    )
                    // The camera feature is checked first, so the permission prompt never appears
                    // on devices without a camera.
                    FilledTonalIconButton(
                        onClick = {
                            val hasCamera =
                                context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                            if (!hasCamera) {
                                Toast.makeText(
                                        context,
                                        vm.t("noCamera"),
                                        Toast.LENGTH_SHORT,
                                    )
                                    .show()
                            } else if (
                                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                    PackageManager.PERMISSION_GRANTED
                            ) {
                                camera.launch(null)
                            } else {
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            }
                        },
                    ) { Icon(Icons.Default.CameraAlt, vm.t("takePhoto")) }
                    Spacer(Modifier.width(8.dp))
                    // The trimmed text is captured before the field is cleared, so the value sent
                    // is the one typed.
                    Button(onClick = { val current = text.trim(); text = ""; vm.send(current) }) { Icon(Icons.Default.Send, vm.t("send")) }
                }
            }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize().background(Cream), state = listState, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // The label is the order number if present, otherwise the handoff with its status,
            // otherwise null.
            items(vm.messages) { message -> MessageBubble(vm.mediaUrl(message), message.role, message.serviceMessage, message.orderNo.takeIf { it.isNotBlank() } ?: message.handoff.takeIf { it.isNotBlank() }?.let { "$it · ${message.status}" }, vm) }
        }
    }
}

/**
 * LocalContext can be a ContextWrapper around the Activity, so the chain of base contexts is
 * unwrapped. Returns null if the chain ends without an Activity.
 */
private fun Context.findActivity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.findActivity()
