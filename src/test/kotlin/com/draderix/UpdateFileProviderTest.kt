/*
 * Checks that the FileProvider with the authority com.draderix.updatefileprovider maps a file
 * under the cache's updates folder to a content URI, and serves its bytes back through the
 * ContentResolver.
 */
package com.draderix

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateFileProviderTest {

  @Test
  fun updateFileIsServedThroughItsContentUri() {
    val app: Context = RuntimeEnvironment.getApplication()
    // The updates folder may not exist yet, so its parent is created before writing.
    val file = File(app.cacheDir, "updates/app-2.apk").apply { parentFile!!.mkdirs() }
    file.writeBytes(byteArrayOf(1, 2, 3))

    val uri = FileProvider.getUriForFile(app, "com.draderix.updatefileprovider", file)
    // The "updates" segment is the name the provider maps that cache folder to, followed by the
    // file's path inside it.
    assertEquals("content://com.draderix.updatefileprovider/updates/app-2.apk", uri.toString())
    assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
  }
}
