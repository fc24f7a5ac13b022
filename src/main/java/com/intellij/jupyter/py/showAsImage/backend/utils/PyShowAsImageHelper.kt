/*
 * Shows a debugger value as a picture. The process being debugged writes the value to a new
 * temporary PNG file, and the file is then opened in an editor. The evaluation runs on a pooled
 * thread, off the caller's thread, and debugger failures are only logged.
 */
package com.intellij.jupyter.py.showAsImage.backend.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.frame.XValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyXDebugValue
import java.nio.file.Files

object PyShowAsImageHelper {
  /**
   * Has the debuggee write the value as a PNG file (figures through savefig, images as they are,
   * arrays and tensors through numpy and PIL, scaled to 0..255), then opens the file.
   */
  fun openImage(project: Project, value: PyXDebugValue, place: String) {
    // A value that is not an XValue, or has no evaluation expression, is ignored without any
    // message.
    val expression = (value as? XValue)?.evaluationExpression ?: return
    val file = Files.createTempFile("show-as-image", ".png")
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        // Backslashes are doubled because the path ends up inside a single-quoted Python literal:
        // C:\tmp\a.png becomes C:\\tmp\\a.png. The expression is inserted as it stands, and
        // execute=true runs the code.
        value.frameAccessor.evaluate(SAVE_AS_PNG.format(expression, file.toString().replace("\\", "\\\\")), true, false)
        // Refreshing makes the newly written file known to the virtual file system. If it still
        // cannot be found, nothing is opened.
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
      }
      catch (e: PyDebuggerException) {
        logger<PyShowAsImageHelper>().warn("Cannot show $expression as an image", e)
      }
    }
  }

  /**
   * squeeze turns a (1, 28, 28) tensor into a 28 by 28 image. An array whose maximum is at most
   * 1.0 is taken as 0..1 and multiplied by 255, so 0.5 becomes 127 after the uint8 cast. The size
   * check keeps max() off empty arrays.
   */
  private val SAVE_AS_PNG = """
def _jb_save_png(value, path):
    kind = type(value).__name__
    if kind == 'Figure':
        value.savefig(path)
    elif kind in ('Image', 'JpegImageFile', 'PngImageFile'):
        value.save(path, 'PNG')
    else:
        import numpy
        from PIL import Image
        array = numpy.asarray(value.numpy() if hasattr(value, 'numpy') else value, dtype=float).squeeze()
        if array.size and array.max() <= 1.0:
            array = array * 255
        Image.fromarray(array.clip(0, 255).astype(numpy.uint8)).save(path)
_jb_save_png(%s, '%s')
""".trimIndent()
}
