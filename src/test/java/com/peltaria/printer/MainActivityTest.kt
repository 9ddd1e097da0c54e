/*
 * Runs MainActivity under Robolectric with native graphics and checks the first screen. It
 * collects every text in the semantics tree in order, compares that list with the four expected
 * labels, and saves a picture of the window through the screenshot helper.
 */
package com.peltaria.printer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The start: prints the home screen's texts and writes target/home.png. */
    @Test
    fun startShowsHome() {
        // Leaving out the root and reading the unmerged tree takes each Text from its own node, so
        // labels are not merged into their parents.
        val texts = rule.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("Home screen: $texts")
        assertEquals(listOf("小票打印机", "选择打印机", "Markdown 打印", "错题本"), texts)
        rule.onNodeWithText("选择打印机").assertIsDisplayed()
        rule.screenshot(rule.onNodeWithText("错题本"), "home.png")
    }
}
