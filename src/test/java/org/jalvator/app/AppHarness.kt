package org.jalvator.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Runs stubs/ StubServer in its own JVM (it needs the real org.json, not android-all's). */
class StandInServer : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("stub.classpath"),
        "org.jalvator.stub.StubServer", "0", "0", "0",
    ).redirectErrorStream(true).start()
    private val lines = process.inputStream.bufferedReader()
    val url: String = lines.readLine().substringAfter("listening on ").substringBefore(" ")
    val fingerprint: String = run { lines.readLine(); lines.readLine().substringAfterLast(' ') }

    override fun close() { process.destroy() }
}

private fun nodes(root: View): List<SemanticsNode> = when (root) {
    is ViewRootForTest -> root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    is ViewGroup -> (0 until root.childCount).flatMap { nodes(root.getChildAt(it)) }
    else -> emptyList()
}

private fun tagged(root: View, tag: String): SemanticsNode =
    nodes(root).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

/** Clicks the node with [tag], as a user's tap would. */
fun click(root: View, tag: String) {
    tagged(root, tag).config[SemanticsActions.OnClick].action!!()
    ShadowLooper.idleMainLooper()
}

/** Types [text] into the field with [tag]. */
fun type(root: View, tag: String, text: String) {
    tagged(root, tag).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    ShadowLooper.idleMainLooper()
}

/** Texts the activity's Compose hierarchy shows now. */
fun ComponentTexts(root: View): List<String> =
    nodes(root).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Idles the main looper until [done] holds for the shown texts (background work runs meanwhile). */
fun awaitTexts(root: View, done: (List<String>) -> Boolean): List<String> {
    repeat(200) {
        ShadowLooper.idleMainLooper()
        val texts = ComponentTexts(root)
        if (done(texts)) return texts
        Thread.sleep(50)
    }
    return ComponentTexts(root)
}
