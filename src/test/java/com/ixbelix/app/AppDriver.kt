package com.ixbelix.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** A job run from MainActivity, as a person would: find a text, tap it, type into a field. */
// The JDK runs TLS here; Robolectric's Conscrypt, ahead of it, breaks its EC parameters.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
abstract class AppDriver {
    val host = StubHost()
    val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    fun start(username: String? = null, password: String = "", profile: String? = null): ActivityScenario<MainActivity> {
        if (username != null) host.signIn(username, password, profile)
        return ActivityScenario.launch(MainActivity::class.java).also { started += it }
    }

    /** An app left open would be measured again on the next test's thread. */
    @After
    fun close() = started.forEach { it.close() }

    private fun node(text: String) = hasText(text, substring = true) or hasContentDescription(text, substring = true)
    /** Compose runs effects on its own test clock: it goes on as the host's clock does. */
    fun shown(text: String): Boolean = compose.mainClock.advanceTimeBy(100).let { shownNow(text) }
    private fun shownNow(text: String) = compose.onAllNodes(node(text)).fetchSemanticsNodes().isNotEmpty()
    /** Scrolls each list that can to a node with this text, as a person scrolls to look for it. */
    private fun reveal(text: String): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(node(text)) } }
        return shownNow(text)
    }
    fun see(text: String) = assertTrue("not shown: $text", host.idle { shown(text) || reveal(text) })
    fun gone(text: String) = assertTrue("still shown: $text", host.idle { !shown(text) })
    fun find(text: String): SemanticsNodeInteraction { see(text); return compose.onAllNodes(node(text))[0] }
    fun click(text: String) { find(text).apply { runCatching { performScrollTo() } }.performClick() }
    fun tab(label: String) { compose.onAllNodes(hasContentDescription(label))[0].performClick() }
    fun type(label: String, value: String) { see(label); compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value) }
}
