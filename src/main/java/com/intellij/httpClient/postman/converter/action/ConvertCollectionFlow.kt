/*
 * Converts a Postman collection into a .http file beside it, with optional environment files and
 * saved responses, then opens the new file in an editor. The steps run in a fixed order.
 * Conversion and environment lookup run in read actions, and file creation runs in write actions.
 * Each stage is shown as an indeterminate progress step. The flow ends early, with no error, when
 * conversion yields null or the written file has no PSI.
 */
package com.intellij.httpClient.postman.converter.action

import com.intellij.codeInsight.actions.ReformatCodeProcessor
import com.intellij.httpClient.execution.RestClientBundle
import com.intellij.httpClient.http.request.environment.HttpClientSelectedEnvironments
import com.intellij.httpClient.postman.converter.PostmanCollectionConverter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.psi.PsiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConvertPostmanCollectionService.convertCollection(
  collectionFile: VirtualFile,
  postmanEnvFile: VirtualFile?,
) {
  writeAction(prepareCollectionFileAction(collectionFile))

  val conversion = indeterminateStep(RestClientBundle.message("http.client.postman.converter.collection.conversion.step.name")) {
    readAction {
      // A null conversion hits the elvis return below, so no files are written.
      PostmanCollectionConverter(project, collectionFile).convertCollection()
    }
  } ?: return

  val envConversionResult = indeterminateStep(RestClientBundle.message("http.client.postman.converter.env.conversion.step.name")) {
    readAction {
      val envFiles = findHttpEnvFiles(collectionFile)
      // The result is nullable; when it is null, the environment-saving stage is skipped entirely.
      getEnvironmentConverter().convertEnvironment(project, conversion.httpPostmanCollectionEnv, postmanEnvFile, envFiles)
    }
  }

  val collectionFileParent = collectionFile.parent
  val collectionHttpPsiFile = indeterminateStep(RestClientBundle.message("http.client.postman.converter.save.collection.file.step.name")) {
    val httpClientFileInfo = conversion.httpClientFileInfo
    writeAction {
      // The output is named from the conversion's file name plus ".http" and is created in the
      // collection's parent directory.
      val httpVirtualFile = collectionFileParent.createChildData(null, httpClientFileInfo.fileName + ".http")
      ProgressManager.checkCanceled()
      VfsUtil.saveText(httpVirtualFile, httpClientFileInfo.httpClientText)
      val psiManager = PsiManager.getInstance(project)
      val psiFile = psiManager.findFile(httpVirtualFile)
      // Reformatting runs inside the same write action. If no PSI file is found, the text is
      // already saved but the flow returns before the later stages.
      psiFile?.let { ReformatCodeProcessor(project, it, null, false).run() }
      psiFile
    }
  } ?: return

  if (envConversionResult != null) {
    indeterminateStep(RestClientBundle.message("http.client.postman.converter.save.env.file.step.name")) {
      writeAction {
        val savedHttpEnvFile = saveHttpEnvAndReformat(envConversionResult, collectionFileParent, project)
        // Select the converted environment for the new .http file once the public env file exists
        if (savedHttpEnvFile.`public` != null) {
          HttpClientSelectedEnvironments.getInstance(project).set(collectionHttpPsiFile.virtualFile, envConversionResult.environmentName)
        }
      }
    }
  }

  indeterminateStep(RestClientBundle.message("http.client.postman.converter.save.responses.step.name")) {
    val httpResponses = conversion.httpResponses
    val responses = httpResponses?.responses
    // Responses are saved only when the list is non-null and non-empty.
    if (!responses.isNullOrEmpty()) {
      saveResponses(collectionFileParent, httpResponses, responses)
    }
  }
  // Opening the editor needs the EDT; the true argument also focuses the editor.
  withContext(Dispatchers.EDT) {
    FileEditorManager.getInstance(project).openFile(collectionHttpPsiFile.virtualFile, true)
  }
}
