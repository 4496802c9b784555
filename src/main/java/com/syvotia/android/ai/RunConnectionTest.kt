package com.syvotia.android.ai

import com.syvotia.core.ai.AiConnectionTestResult
import com.syvotia.core.ai.AiProviderSettings

/** Builds a client for [target] and tests its connection. */
internal suspend fun runConnectionTest(controller: AiLearningController, target: AiProviderSettings): AiConnectionTestResult =
    controller.testClientFactory { target }.testConnection()
