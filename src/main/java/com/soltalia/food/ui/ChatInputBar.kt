/*
 * Renders a chat composer: a row of preset reply chips sits above a row holding a camera button, a
 * multi-line text field and a send button. All three input paths share the caller's text state.
 * Chips overwrite it, the field edits it, and send trims it, passes it to vm.send and then clears
 * it. The camera button checks the CAMERA permission on each tap. It either launches the camera
 * launcher or asks for the permission through the second launcher.
 */
package com.soltalia.food.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * The draft text is hoisted, so the caller owns and observes it. The only local state is the
 * remembered click lambdas.
 */
@Composable
fun ChatInputBar(
    text: MutableState<String>,
    context: Context,
    camera: ManagedActivityResultLauncher<Void?, Bitmap?>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    vm: BuyerViewModel
) {
    // Tapping a chip replaces the whole draft rather than appending, so any typed text is
    // discarded.
    val quickReplies = listOf(
        "我的订单在哪里？",
        "订单什么时候送到？",
        "请稍等一下。"
    )
    // imePadding lifts the whole bar above the soft keyboard when it opens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 8.dp)
        ) {
            items(quickReplies) { item ->
                AssistChip(
                    onClick = { text.value = item },
                    label = { Text(item, fontSize = 13.sp, maxLines = 1) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = Mist,
                        labelColor = Ink
                    )
                )
            }
        }

        // Bottom alignment keeps the 52dp buttons level with the field's last line as the field
        // grows to four lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed on context and both launchers, so the lambda is rebuilt if any of them
            // changes.
            val onCameraClick = remember(context, cameraPermission, camera) {
                {
                    // The permission is checked at click time, not cached, so a grant or revoke
                    // made in system settings is seen on the next tap.
                    val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    if (ok) {
                        try {
                            // The input is null because the launcher's input type is Void?. Any
                            // throwable from launching is caught and shown as a short toast
                            // instead of crashing.
                            camera.launch(null)
                        } catch (_: Throwable) {
                            Toast.makeText(context, "无法打开相机", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // This lambda only requests the permission. It does not open the camera
                        // after the request is answered.
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            FilledIconButton(
                onClick = onCameraClick,
                modifier = Modifier.size(52.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Mist, contentColor = Leaf)
            ) {
                ChatCameraIcon(vm)
            }

            // weight(1f) gives the field whatever width the two buttons leave. heightIn caps its
            // height at 116dp, and maxLines 4 makes longer drafts scroll.
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp, max = 116.dp),
                singleLine = false,
                minLines = 1,
                maxLines = 4,
                textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
                placeholder = { ChatInputPlaceholder(vm) },
                shape = RoundedCornerShape(18.dp)
            )

            // Whitespace-only drafts keep the send button disabled.
            val canSend = text.value.isNotBlank()
            // Keyed only on vm, yet it reads text.value at click time, so it always sees the
            // current draft. For example, "  hi " is sent as "hi" and the field then empties.
            val onSendClick = remember(vm) {
                {
                    if (text.value.isNotBlank()) {
                        vm.send(text.value.trim())
                        text.value = ""
                    }
                }
            }
            // The 62dp minimum width keeps the button from collapsing around a short label.
            Button(
                onClick = onSendClick,
                enabled = canSend,
                modifier = Modifier.height(52.dp).widthIn(min = 62.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Orange),
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                ChatSendLabel(vm)
            }
        }
    }
}
