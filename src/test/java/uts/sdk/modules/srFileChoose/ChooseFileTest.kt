package uts.sdk.modules.srFileChoose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSHostActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DocumentProvider

@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
    private val work: File = Files.createTempDirectory("picks").toFile()
    private lateinit var host: UTSHostActivity
    /**
     * success appends the result; fail and complete append the marker strings "fail" and
     * "complete".
     */
    private val calls = mutableListOf<Any>()

    @Before
    fun startHost() {
        Robolectric.setupContentProvider(DocumentProvider::class.java, DocumentProvider.AUTHORITY)
        host = Robolectric.buildActivity(UTSHostActivity::class.java).setup().get()
    }

    private fun file(name: String, text: String) = File(work, name).apply { writeText(text) }

    private fun choose() = chooseFileFromModule(ChooseFileOptions(
        success = fun(res: ChooseFileResult) { calls += res },
        fail = fun(res: Any) { calls += "fail" },
        complete = fun(res: Any) { calls += "complete" },
    ))

    /**
     * 100 is the request code that reportsEachPickedFile checks the module uses for its picker.
     */
    private fun answer(resultCode: Int, data: Intent?) = shadowOf(host).callOnActivityResult(100, resultCode, data)

    @Test
    fun reportsEachPickedFile() {
        choose()
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, 100), listOf(request.intent.action, request.requestCode))
        answer(Activity.RESULT_OK, DocumentProvider.pickerAnswer(listOf(file("a.txt", "hello"), file("b.pdf", "1234567"))))
        val result = calls[0] as ChooseFileResult
        // Sizes come from the provider's _size column, which is the file length: "hello" gives 5.
        // The first file also fills the top-level name, size and path.
        assertEquals(listOf("a.txt" to 5L, "b.pdf" to 7L), result.tempFiles.map { it.name to it.size })
        assertEquals(listOf("a.txt", 5L, result.tempFiles[0].path), listOf(result.name, result.size, result.path))
        assertEquals("complete", calls[1])
    }

    @Test
    fun onePickAndUnansweredUri() {
        choose()
        answer(Activity.RESULT_OK, DocumentProvider.pickerAnswer(listOf(file("one.txt", "abc"))))
        assertEquals(listOf("one.txt", 3L), (calls[0] as ChooseFileResult).run { listOf(name, size) })
        calls.clear()
        choose()
        // No provider serves this authority, so the name is expected to come from the last path
        // segment, the size to be 0 and the path to be the URI itself.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://nobody/docs/report.csv")))
        val result = calls[0] as ChooseFileResult
        assertEquals(listOf("report.csv", 0, "content://nobody/docs/report.csv"), listOf(result.name, result.size, result.path))
    }

    @Test
    fun cancelFailsAndCompletesEmptyPickCallsNeitherAndListensOnce() {
        choose()
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Any>("fail", "complete"), calls)
        choose()
        // An OK answer with neither data nor clip adds no call, so after the next pick there are
        // 4: fail, complete, success, complete.
        answer(Activity.RESULT_OK, Intent())
        choose()
        answer(Activity.RESULT_OK, DocumentProvider.pickerAnswer(listOf(file("c.txt", "c"))))
        assertEquals(4, calls.size)
        // An answer without a new choose() adds nothing, so the listener serves one result per
        // call.
        answer(Activity.RESULT_OK, DocumentProvider.pickerAnswer(listOf(file("d.txt", "d"))))
        assertEquals(4, calls.size)
    }
}
