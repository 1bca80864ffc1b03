@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.example.ui.dialogs

import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// Copies the current website into the hint owner once a website hint is present.
private class WebsiteHintEffect(
    private val websiteHint: String,
    private val websiteDelegate: MutableState<String>,
    private val hintOwnerDelegate: MutableState<String>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), (CoroutineScope, Continuation<Unit>) -> Any? {
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        COROUTINE_SUSPENDED
        // Only label 0 is valid: the body never suspends, so any other label means resume was
        // called before invoke.
        when (label) {
            0 -> {
                // Rethrows a failure passed in before any state is written.
                result.getOrThrow()
                // A blank hint leaves the hint owner's value unchanged.
                if (websiteHint.isNotBlank()) {
                    hintOwnerDelegate.value = websiteDelegate.value
                }
                return Unit
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    /**
     * Each call builds a fresh instance at label 0 that shares the same state holders.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return WebsiteHintEffect(
            websiteHint,
            websiteDelegate,
            hintOwnerDelegate,
            completion as Continuation<Any?>
        )
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Runs the body at once and returns Unit, since nothing in it suspends.
        return (create(scope, continuation) as WebsiteHintEffect).invokeSuspend(Result.success(Unit))
    }
}
