package org.jalvator.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Runs stubs/ StubServer in its own JVM (it needs the real org.json, not android-all's). */
class StandInServer(port: Int = 0) : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("stub.classpath"),
        "org.jalvator.stub.StubServer", "$port", "0", "0",
    ).redirectErrorStream(true).start()
    private val lines = process.inputStream.bufferedReader()
    val url: String = lines.readLine().substringAfter("listening on ").substringBefore(" ")
    val fingerprint: String = run { lines.readLine(); lines.readLine().substringAfterLast(' ') }

    override fun close() { process.destroy() }
}

private fun composeRoots(root: View): List<ViewRootForTest> = when (root) {
    is ViewRootForTest -> listOf(root)
    is ViewGroup -> (0 until root.childCount).flatMap { composeRoots(root.getChildAt(it)) }
    else -> emptyList()
}

/** Compose roots of every window shown: the activity's and those of its dialogs. */
@Suppress("UNCHECKED_CAST")
private fun composeRoots(): List<ViewRootForTest> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    return views.toList().flatMap(::composeRoots)
}

private fun nodes(): List<SemanticsNode> =
    composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

private fun tagged(tag: String): SemanticsNode =
    nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

/** The [action] of the nearest enabled node at or above one that shows [text], topmost window first. */
private fun <T> nearest(text: String, action: SemanticsPropertyKey<T>): T? = nodes()
    .filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    .mapNotNull { node ->
        generateSequence(node) { it.parent }.firstOrNull { action in it.config }
            ?.takeIf { SemanticsProperties.Disabled !in it.config }?.config?.get(action)
    }
    .lastOrNull()

/** Clicks the node with [tag], as a user's tap would. */
fun click(tag: String) {
    tagged(tag).config[SemanticsActions.OnClick].action!!()
    idle()
}

/** Clicks the control that shows [text] once it is enabled, as a user would. */
fun clickText(text: String) {
    var onClick: (() -> Boolean)? = null
    awaitTexts { onClick = nearest(text, SemanticsActions.OnClick)?.action; onClick != null }
    onClick!!()
    idle()
}

/** Whether the control that shows [text] can be tapped now. */
fun isEnabled(text: String): Boolean = nearest(text, SemanticsActions.OnClick) != null

/** Types [text] into the field with [tag]. */
fun type(tag: String, text: String) {
    tagged(tag).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    idle()
}

/** Types [text] into the field labelled [label]. */
fun typeInto(label: String, text: String) {
    nearest(label, SemanticsActions.SetText)!!.action!!(AnnotatedString(text))
    idle()
}

/** Texts the app's windows show now. */
fun shownTexts(): List<String> =
    nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Runs the main looper, its clock kept with real time, until [done] holds for the shown texts. */
fun awaitTexts(done: (List<String>) -> Boolean): List<String> {
    repeat(300) {
        idle()
        val texts = shownTexts()
        if (done(texts)) return texts
        Thread.sleep(50)
    }
    return shownTexts()
}

/** Runs the main looper 50 ms on; Compose lays out changed nodes only when drawn, so that is done here. */
@OptIn(ExperimentalComposeUiApi::class)
private fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    composeRoots().forEach { it.measureAndLayoutForTest() }
}
