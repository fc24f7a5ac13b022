/*
 * Converts a Postman collection and an environment into HTTP client files and checks every output:
 * the .http file, the saved response body, the environment file and the environment selected for
 * the new file. The inputs go into a temp directory that is also the project's sources, so the
 * converter writes its results next to them.
 */
package com.intellij.httpClient

import com.intellij.httpClient.http.request.environment.HttpClientSelectedEnvironments
import com.intellij.httpClient.postman.converter.action.ConvertPostmanCollectionService
import com.intellij.httpClient.postman.converter.action.convertCollection
import com.intellij.idea.TestHost
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConvertCollectionTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `a Postman collection becomes a http file with its saved response and environment`() {
    val dir = Files.createTempDirectory("postman")
    val collection = dir.resolve("pets.postman_collection.json").apply {
      // Holds a folder named Users with one GET request, a header and a saved 404 response; host
      // is a collection variable.
      writeText("""{"info": {"name": "Pets API"}, "variable": [{"key": "host", "value": "http://localhost:8080"}],
        "item": [{"name": "Users", "item": [{"name": "Get User",
          "request": {"method": "GET", "header": [{"key": "Accept", "value": "application/json"}], "url": {"raw": "{{host}}/users/1"}},
          "response": [{"name": "Not Found", "code": 404, "header": [{"key": "Content-Type", "value": "application/json"}],
                        "body": "{\"error\": \"no user\"}", "originalRequest": "{{host}}/users/1"}]}]}]}""")
    }
    val env = dir.resolve("local.postman_environment.json").apply {
      // The environment gives host a different value, which must end up in the environment file
      // under local.
      writeText("""{"name": "local", "values": [{"key": "host", "value": "http://127.0.0.1:9000", "enabled": true}]}""")
    }
    TestHost.start("light", dir.toString())
    val project = TestHost.project!!
    val fs = LocalFileSystem.getInstance()
    val out = TestHost.captureOut {
      // Output is captured to check that the converted file is opened.
      runBlocking { project.service<ConvertPostmanCollectionService>().convertCollection(fs.findFileByNioFile(collection)!!, fs.findFileByNioFile(env)) }
    }
    val http = dir.resolve("Pets_API.http")
    // File names come from the collection name, with the space turned into an underscore. The
    // folder name does not appear, and the saved response is referenced with a <> line pointing
    // into a responses directory.
    assertEquals("### Get User\nGET {{host}}/users/1\nAccept: application/json\n\n<> Pets_API_responses/not_found.404.json\n\n", http.readText())
    assertEquals("{\"error\": \"no user\"}", dir.resolve("Pets_API_responses/not_found.404.json").readText())
    // The environment's host value goes into http-client.env.json under the environment's name.
    assertTrue(dir.resolve("http-client.env.json").readText().contains("\"local\": {\n    \"host\": \"http://127.0.0.1:9000\""))
    // The new .http file is bound to that environment.
    assertEquals("local", HttpClientSelectedEnvironments.getInstance(project).get(fs.findFileByNioFile(http)!!))
    assertTrue(out.contains("Opened $http"), out)
  }
}
