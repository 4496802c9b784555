package com.syvotia.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.syvotia.android.data.Settings
import com.syvotia.android.update.UpdateController
import com.syvotia.android.update.UpdateState
import com.syvotia.core.update.AgentFeedbackHelper

// Notifies the controller whenever the host resumes; the observer is removed on dispose.
private fun DisposableEffectScope.observeHostResume(
    owner: LifecycleOwner,
    controller: UpdateController,
    context: Context
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The context captured when the effect was created is passed on each resume.
            controller.onHostResume(context)
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

@Composable
fun UpdateSettingsSection(update: UpdateController) {
    SectionTitle("版本与更新 App Update")
    OptionRow("当前版本 Version") {
        Text(
            text = "v${update.currentVersion}",
            modifier = Modifier.padding(end = 12.dp),
            color = Wa2Colors.Text,
            fontSize = 15.sp
        )
        // The label follows only the Checking state, while enabled follows busy, so the two are
        // set independently.
        UpdateButton(
            label = if (update.state is UpdateState.Checking) "检查中… Checking" else "检查更新 Check Update",
            enabled = !update.busy,
            onClick = { update.checkForUpdates() }
        )
    }
    UpdateStatusBlock(update, true)
}

@Composable
fun AgentFeedbackSection(
    settings: Settings,
    onOpenFeedback: () -> Unit
) {
    val email = settings.agentFeedbackEmail
    // An empty address is not validated, so it shows as "not set" in the dim colour rather than as
    // an invalid address.
    val emailError = if (email.isEmpty()) null else AgentFeedbackHelper.validateEmail(email)
    // Valid only when an address is present and validation returned no error; the text and colour
    // branches below both depend on this.
    val validEmail = email.isNotEmpty() && emailError == null

    SectionTitle("Agent 反馈 Agent Feedback")

    val compact = LocalCompact.current
    val statusText: @Composable (Modifier) -> Unit = { modifier ->
        val text =
            when {
                email.isEmpty() -> "未配置邮箱 Email not set"
                validEmail -> "✓ $email"
                else -> "✗ 邮箱无效 Invalid email"
            }
        val color =
            when {
                email.isEmpty() -> Wa2Colors.TextDim
                validEmail -> UPDATE_OK
                else -> UPDATE_ERR
            }
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 280.dp).padding(end = 12.dp).then(modifier),
            color = color,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    OptionRow("反馈给 Agent") {
        if (compact) {
            // Spacing is zero because the status text already carries 12dp of end padding; the
            // compact layout lets the button wrap below it.
            WrapRow(
                compact = true,
                horizontalSpacing = 0.dp
            ) {
                statusText(Modifier)
                UpdateButton(
                    label = "撰写反馈 Feedback",
                    primary = true,
                    onClick = onOpenFeedback
                )
            }
        } else {
            statusText(Modifier)
            UpdateButton(
                label = "撰写反馈 Feedback",
                primary = true,
                onClick = onOpenFeedback
            )
        }
    }
}

@Composable
private fun WrapRow(
    compact: Boolean,
    modifier: Modifier = Modifier,
    horizontalSpacing: androidx.compose.ui.unit.Dp = 8.dp,
    content: @Composable RowScope.() -> Unit
) {
    // The wrapping layout puts 6dp between lines, and the single-line layout centres its items
    // vertically.
    if (compact) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content
        )
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

private val UPDATE_OK = Color(0xFF8FD3A8)
private val UPDATE_ERR = Color(0xFFFFB0A0)
