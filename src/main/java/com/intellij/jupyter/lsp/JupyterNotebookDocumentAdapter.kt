/*
 * Maps a Jupyter notebook onto the LSP notebook-document protocol, exposing each cell as its own
 * text document under a cell URI built from the notebook URI and the cell ordinal. Cells come from
 * parsing the notebook JSON when the text starts with '{', and otherwise from NotebookCellLines
 * intervals. Open, change and close notifications keep a per-document list of CellSnapshot values
 * under OPENED_CELL_SNAPSHOTS_KEY. That list decides whether a change is a structure replacement
 * or a text update, and which cell URIs to close. After didOpen, a NotebookCellLines interval
 * listener bound to the server sends full changes, and the platform's own change callbacks return
 * early while that listener is registered. Positions and ranges leave as cell-local by subtracting
 * a cell's first content line, and JupyterLspDocument adds it back.
 */
package com.intellij.jupyter.lsp

import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.impl.LspDocument
import com.intellij.platform.lsp.impl.LspDocumentAdapter
import com.intellij.platform.lsp.impl.LspDocumentPosition
import com.intellij.platform.lsp.impl.LspDocumentRange
import com.intellij.platform.lsp.impl.isNotebookSupportedByServer
import com.intellij.psi.PsiDocumentManager
import java.net.URI
import kotlin.math.max
import kotlin.math.min
import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams
import org.eclipse.lsp4j.NotebookCell
import org.eclipse.lsp4j.NotebookCellArrayChange
import org.eclipse.lsp4j.NotebookCellKind
import org.eclipse.lsp4j.NotebookDocument
import org.eclipse.lsp4j.NotebookDocumentChangeEvent
import org.eclipse.lsp4j.NotebookDocumentChangeEventCellStructure
import org.eclipse.lsp4j.NotebookDocumentChangeEventCellTextContent
import org.eclipse.lsp4j.NotebookDocumentChangeEventCells
import org.eclipse.lsp4j.NotebookDocumentIdentifier
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedNotebookDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Per-document list of the cells last sent to the server: written by didOpen and by full changes,
 * cleared on close, and read to resolve cell URIs back to host lines.
 */
internal val OPENED_CELL_SNAPSHOTS_KEY = Key.create<List<CellSnapshot>>("com.intellij.jupyter.lsp.openedCellSnapshots")

/**
 * What the server last received for one cell: its URI, kind, language and the host line of its
 * first content line.
 */
internal data class CellSnapshot(val uri: String, val kind: NotebookCellKind, val languageId: String, val firstContentLine: Int)

/**
 * Presents Jupyter notebooks to an LSP server as cell-based notebook documents.
 */
@ApiStatus.Internal
class JupyterNotebookDocumentAdapter : LspDocumentAdapter {

  // The extension is compared exactly, so a file named 'x.IPYNB' is refused.
  override fun acceptsFile(lspServer: LspServer, file: VirtualFile): Boolean {
    return isJupyterLspEnabled() && lspServer.isNotebookSupportedByServer() && file.extension == "ipynb"
  }

  override fun acceptsUrl(lspServer: LspServer, url: String): Boolean {
    if (!isJupyterLspEnabled()) return false
    if (!lspServer.isNotebookSupportedByServer()) return false
    // Only cell URIs qualify: a URL with no fragment, or a fragment not starting with 'cell-',
    // gives false, and a malformed URL makes URI.create throw instead.
    val fragment = URI.create(url).fragment ?: return false
    return fragment.startsWith(CELL_FRAGMENT_PREFIX)
  }

  /**
   * Resolves a cell URI to a cell document, even when the cell is not known to the PSI.
   */
  override fun getLspDocumentByUrl(lspServer: LspServer, targetUri: String): LspDocument? {
    // Example: '...#cell-3' gives ordinal 3; a missing fragment or a non-numeric remainder gives
    // null and no document.
    val ordinal = cellOrdinal(targetUri) ?: return null
    // Runs under a blocking read action; the result is null when the file or its document is not
    // found, or when the ordinal is past both the snapshots and the intervals.
    val cellHostLineOffset = runReadActionBlocking {
      // Example: 'vscode-notebook-cell:/p/n.ipynb#cell-2' becomes 'file:/p/n.ipynb', so the
      // descriptor can find the notebook file.
      val fileUri = notebookUri(targetUri)
      val file = lspServer.descriptor.findFileByUri(fileUri) ?: return@runReadActionBlocking null
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@runReadActionBlocking null
      val snapshots = document.getUserData(OPENED_CELL_SNAPSHOTS_KEY)

      // Prefer the cell snapshots sent to the server
      snapshots?.getOrNull(ordinal)?.firstContentLine
        // Otherwise look among the current NotebookCellLines
        ?: intervals(lspServer.project, document).getOrNull(ordinal)?.firstContentLine
    }

    // Falls back to line 0 when the cell is unknown
    return JupyterLspDocument(fileUri = notebookUri(targetUri), id = TextDocumentIdentifier(targetUri), cellHostLineOffset ?: 0)
  }

  override fun toLspDocumentPosition(
    lspServer: LspServer,
    file: VirtualFile,
    document: Document,
    hostOffset: Int,
  ): LspDocumentPosition? {
    val intervals = intervals(lspServer.project, document)
    if (intervals.isEmpty()) return null
    // Offsets past the end are clamped to the text length before the line lookup.
    val hostLine = document.getLineNumber(hostOffset.coerceAtMost(document.textLength))
    val interval = intervals.firstOrNull { hostLine in it.contentLines } ?: return null
    val cellLine = hostLine - interval.firstContentLine
    val hostLineStart = document.getLineStartOffset(hostLine)
    // The column is the distance from the host line start and is never negative.
    val char = (hostOffset - hostLineStart).coerceAtLeast(0)
    val notebookUri = lspServer.descriptor.getFileUri(file)
    val uri = cellUri(notebookUri, interval.ordinal)
    return LspDocumentPosition(JupyterLspDocument(notebookUri, TextDocumentIdentifier(uri), interval.firstContentLine), Position(cellLine, char))
  }

  // Unlike the suspend variant, this uses the given document as is and opens no read action
  // itself.
  override fun toLspDocumentRangeSync(
    lspServer: LspServer,
    file: VirtualFile,
    document: Document,
    range: Range,
  ): List<LspDocumentRange> = computeRanges(lspServer, file, document, range)

  // Looks the document up inside a read action; when no document is loaded for the file, the
  // result is an empty list.
  override suspend fun toLspDocumentRange(lspServer: LspServer, file: VirtualFile, range: Range): List<LspDocumentRange> =
    readAction {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@readAction emptyList()
      computeRanges(lspServer, file, document, range)
    }

  private fun computeRanges(
    lspServer: LspServer,
    file: VirtualFile,
    document: Document,
    range: Range,
  ): List<LspDocumentRange> {
    val intervals = intervals(lspServer.project, document)
    if (intervals.isEmpty()) return emptyList()
    val notebookUri = lspServer.descriptor.getFileUri(file)
    val result = ArrayList<LspDocumentRange>()
    for (interval in intervals) {
      val cellLines = interval.contentLines
      val overlapsStart = range.start.line <= cellLines.last
      val overlapsEnd = range.end.line >= cellLines.first
      if (!overlapsStart || !overlapsEnd) continue
      val hostStart = max(range.start.line, cellLines.first)
      val hostEnd = min(range.end.line, cellLines.last)
      val localStart = hostStart - interval.firstContentLine
      val localEnd = hostEnd - interval.firstContentLine
      // The original columns are kept only when the clipped line is the range's own start or end
      // line. Otherwise the cell slice starts at column 0 and ends at the full length of its last
      // line.
      val char0 = if (hostStart == range.start.line) range.start.character else 0
      val char1 = if (hostEnd == range.end.line) range.end.character else lineLength(document, hostEnd)
      val uri = cellUri(notebookUri, interval.ordinal)
      result.add(LspDocumentRange(
        JupyterLspDocument(notebookUri, TextDocumentIdentifier(uri), interval.firstContentLine),
        Range(Position(localStart, char0), Position(localEnd, char1)),
      ))
    }
    return result
  }

  // The length excludes the line separator, and out-of-range lines count as 0.
  private fun lineLength(document: Document, line: Int): Int {
    if (line < 0 || line >= document.lineCount) return 0
    return document.getLineEndOffset(line) - document.getLineStartOffset(line)
  }

  // Blocking read-action variant; gives one document per cell interval, or an empty list when the
  // file has no loaded document.
  override fun toLspDocumentsInFileSync(lspServer: LspServer, file: VirtualFile): List<LspDocument> =
    runReadActionBlocking {
      val document = FileDocumentManager.getInstance().getDocument(file)
      if (document == null) emptyList() else computeDocuments(lspServer, file, document)
    }

  override suspend fun toLspDocumentsInFile(lspServer: LspServer, file: VirtualFile): List<LspDocument> =
    readAction {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@readAction emptyList()
      computeDocuments(lspServer, file, document)
    }

  // Builds cell documents from NotebookCellLines intervals only, never from the notebook JSON, so
  // ordinals and host lines follow the interval list.
  private fun computeDocuments(lspServer: LspServer, file: VirtualFile, document: Document): List<LspDocument> {
    val intervals = intervals(lspServer.project, document)
    val notebookUri = lspServer.descriptor.getFileUri(file)
    return intervals.map { interval ->
      val uri = cellUri(notebookUri, interval.ordinal)
      JupyterLspDocument(notebookUri, TextDocumentIdentifier(uri), interval.firstContentLine)
    }
  }

  // Sends didOpen for the whole notebook, with every cell as a text document stamped with the host
  // document version. Snapshots are stored and the interval listener is registered before the
  // notification goes out, so later edits are diffed against exactly what this message carries.
  override fun sendDidOpen(lspServer: LspServer, file: VirtualFile, document: Document) {
    val cells = notebookCells(lspServer.project, file, document)
    val notebookUri = lspServer.descriptor.getFileUri(file)
    val currentCells = createCellSnapshots(cells, notebookUri)

    // Stored here so that sendNotebookDidChangeFull and getLspDocumentByUrl see what the server
    // was given.
    document.putUserData(OPENED_CELL_SNAPSHOTS_KEY, currentCells)
    val lspCells = cells.map { createNotebookCell(it, notebookUri) }
    val notebook = NotebookDocument().apply {
      uri = notebookUri
      notebookType = NOTEBOOK_TYPE
      version = getDocumentVersion(document)
      metadata = null
      this.cells = lspCells
    }
    val textDocuments = cells.map { createTextDocumentItem(it, notebookUri, document) }

    // Removes any earlier listener for this server before adding one, so at most one listener per
    // server remains on these cell lines.
    registerNotebookChangeListener(lspServer, file, document)

    val params = DidOpenNotebookDocumentParams(notebook, textDocuments)
    lspServer.sendNotification { it.notebookDocumentService.didOpen(params) }
  }

  // Removes this server's listener first so it stops sending changes. It then closes the cell URIs
  // recorded at open or at the last full change; if none were recorded, it closes the URIs of the
  // current intervals.
  override fun sendDidClose(lspServer: LspServer, file: VirtualFile, document: Document) {
    unregisterNotebookChangeListener(lspServer, document)

    val notebookUri = lspServer.descriptor.getFileUri(file)
    val currentCells = document.getUserData(OPENED_CELL_SNAPSHOTS_KEY)
    // Cleared so that later cell-URI lookups fall back to the live intervals.
    document.putUserData(OPENED_CELL_SNAPSHOTS_KEY, null)
    val textDocuments = currentCells?.map { TextDocumentIdentifier(it.uri) }
      ?: intervals(lspServer.project, document).map { TextDocumentIdentifier(cellUri(notebookUri, it.ordinal)) }
    val params = DidCloseNotebookDocumentParams(NotebookDocumentIdentifier(notebookUri), textDocuments)
    lspServer.sendNotification { it.notebookDocumentService.didClose(params) }
  }

  // Sends the change itself only when no interval listener for this server exists, for example
  // when the document had no NotebookCellLines at open time.
  override fun sendDidChangeFull(lspServer: LspServer, file: VirtualFile, document: Document) {
    // A registered interval listener for this server already delivers the changes
    if (hasNotebookChangeDelivery(lspServer, document)) {
      return
    }
    sendNotebookDidChangeFull(lspServer, file, document)
  }

  // Sends the whole notebook state as one didChange. If the cells match the stored snapshots by
  // URI, kind and language, every cell's full text is resent; otherwise all previously opened
  // cells are closed and the current ones reopened in one structure change. Example: 3 stored
  // cells and 4 current ones give start 0, deleteCount 3 and four new cells.
  internal fun sendNotebookDidChangeFull(lspServer: LspServer, file: VirtualFile, document: Document) {
    val currentCells = notebookCells(lspServer.project, file, document)
    val notebookUri = lspServer.descriptor.getFileUri(file)
    val previousCells = document.getUserData(OPENED_CELL_SNAPSHOTS_KEY)
    val updatedCells = createCellSnapshots(currentCells, notebookUri)

    val notebookIdentifier = VersionedNotebookDocumentIdentifier().apply {
      uri = notebookUri
      version = getDocumentVersion(document)
    }
    val cells = NotebookDocumentChangeEventCells()
    // Null snapshots (never opened, or already closed) always count as a structure change, which
    // then deletes 0 cells.
    if (!hasSameStructure(previousCells, updatedCells)) {
      // Cell structure changed: replace all previously opened cells with the current ones
      cells.structure = NotebookDocumentChangeEventCellStructure().apply {
        this.array = NotebookCellArrayChange().apply {
          start = 0
          deleteCount = previousCells?.size ?: 0
          this.cells = currentCells.map { createNotebookCell(it, notebookUri) }
        }
        didOpen = currentCells.map { createTextDocumentItem(it, notebookUri, document) }
        didClose = previousCells?.map { TextDocumentIdentifier(it.uri) } ?: emptyList()
      }
    }
    else
      cells.textContent = currentCells.map { createTextDocumentChange(it, notebookUri, document) }
    cells.data = null
    val change = NotebookDocumentChangeEvent().apply {
      metadata = null
      this.cells = cells
    }

    val params = DidChangeNotebookDocumentParams(notebookIdentifier, change)
    lspServer.sendNotification { it.notebookDocumentService.didChange(params) }
    // Snapshots are replaced only after sending, so the next call diffs against this message.
    document.putUserData(OPENED_CELL_SNAPSHOTS_KEY, updatedCells)
  }

  // firstContentLine is not compared, so cells that only moved (for example after lines were added
  // above them) keep the same structure and get a text update.
  private fun hasSameStructure(previousCells: List<CellSnapshot>?, currentCells: List<CellSnapshot>): Boolean =
    previousCells != null
      && previousCells.size == currentCells.size
      && previousCells.zip(currentCells).all { (prev, curr) -> prev.uri == curr.uri && prev.kind == curr.kind && prev.languageId == curr.languageId }

  // Sends the edited cell's whole new text as one full-content change, with the cell taken from
  // the line at the event start. The edit is replayed on the current cell text. Example: cell
  // content starting at offset 100 and an event at 105 with oldLength 2 and new text 'xy' replaces
  // cell characters 5..7. Edits starting on a marker line outside any cell's content are dropped.
  override fun sendDidChangeIncremental(lspServer: LspServer, file: VirtualFile, event: DocumentEvent) {
    val document = event.document
    if (hasNotebookChangeDelivery(lspServer, document)) {
      return
    }
    val intervals = intervals(lspServer.project, document)
    val hostLine = document.getLineNumber(event.offset.coerceAtMost(document.textLength))
    val interval = intervals.firstOrNull { hostLine in it.contentLines } ?: return
    val notebookUri = lspServer.descriptor.getFileUri(file)
    // Both the cell identifier and the notebook identifier carry the current version plus one.
    val newVersion = getDocumentVersion(document) + 1
    val cellText = cellSource(document, interval)
    // Offsets are made relative to the start of the cell's first content line, the same origin
    // that cellSource uses.
    val contentStartOffset = document.getLineStartOffset(interval.contentLines.first)
    val cellStartOffset = event.offset - contentStartOffset
    val cellEndOffset = cellStartOffset + event.oldLength
    val newCellText = cellText.replaceRange(cellStartOffset, cellEndOffset, event.newFragment.toString())

    val uri = cellUri(notebookUri, interval.ordinal)
    val cells = NotebookDocumentChangeEventCells()
    cells.textContent = listOf(NotebookDocumentChangeEventCellTextContent(
      VersionedTextDocumentIdentifier(uri, newVersion),
      listOf(TextDocumentContentChangeEvent(newCellText)),
    ))
    cells.data = null
    val change = NotebookDocumentChangeEvent().apply {
      metadata = null
      this.cells = cells
    }

    val notebookIdentifier = VersionedNotebookDocumentIdentifier().apply {
      this.uri = notebookUri
      version = newVersion
    }

    val params = DidChangeNotebookDocumentParams(notebookIdentifier, change)
    lspServer.sendNotification { it.notebookDocumentService.didChange(params) }
  }

  // Gets or installs the document's cell lines. Without them no listener is added, and
  // sendDidChangeFull stays the delivery path.
  private fun registerNotebookChangeListener(lspServer: LspServer, file: VirtualFile, document: Document) {
    val notebookCellLines = notebookCellLines(lspServer.project, document) ?: return
    unregisterNotebookChangeListener(lspServer, notebookCellLines)
    notebookCellLines.intervalListeners.addListener(LspNotebookDidChangeListener(lspServer, file, ::sendNotebookDidChangeFull))
  }

  // Uses only a provider already attached to the document, so closing never installs one.
  private fun unregisterNotebookChangeListener(lspServer: LspServer, document: Document) {
    val provider = NotebookCellLinesProvider.get(document) ?: return
    val notebookCellLines = provider.create(document) ?: return
    unregisterNotebookChangeListener(lspServer, notebookCellLines)
  }

  // Removes every listener bound to this server and leaves listeners for other servers in place.
  private fun unregisterNotebookChangeListener(lspServer: LspServer, notebookCellLines: NotebookCellLines) {
    notebookDidChangeListeners(notebookCellLines)
      .filter { it.isFor(lspServer) }
      .forEach { notebookCellLines.intervalListeners.removeListener(it) }
  }

  // A document without a provider or cell lines reports false, so the adapter then sends changes
  // itself.
  private fun hasNotebookChangeDelivery(lspServer: LspServer, document: Document): Boolean {
    val provider = NotebookCellLinesProvider.get(document) ?: return false
    val notebookCellLines = provider.create(document) ?: return false
    return notebookDidChangeListeners(notebookCellLines).any { it.isFor(lspServer) }
  }

  private fun notebookDidChangeListeners(notebookCellLines: NotebookCellLines): List<JupyterLspNotebookDidChangeListener> =
    notebookCellLines.intervalListeners.listeners.filterIsInstance<JupyterLspNotebookDidChangeListener>()

  override fun sendDidSave(lspServer: LspServer, file: VirtualFile, document: Document, includeText: Boolean) {
    val notebookUri = lspServer.descriptor.getFileUri(file)
    val params = DidSaveNotebookDocumentParams(NotebookDocumentIdentifier(notebookUri))
    lspServer.sendNotification { it.notebookDocumentService.didSave(params) }
  }

  // Prefers the provider already attached to the document, and otherwise picks one by the PSI
  // file's language. Returns an empty list when there is no PSI file or no provider, and unlike
  // notebookCellLines it never installs a provider.
  private fun intervals(project: Project, document: Document): List<NotebookCellLines.Interval> {
    val usedProvider = NotebookCellLinesProvider.get(document)
    if (usedProvider != null) {
      return usedProvider.makeIntervals(document)
    }
    val psi = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return emptyList()
    val language = psi.language ?: return emptyList()
    val provider = NotebookCellLinesProvider.forLanguage(language) ?: return emptyList()
    return provider.makeIntervals(document)
  }

  // Unlike intervals, this installs a provider on the document when none is attached; it returns
  // null when installation yields none.
  private fun notebookCellLines(project: Project, document: Document): NotebookCellLines? {
    val usedProvider = NotebookCellLinesProvider.get(document)
    if (usedProvider != null) {
      return usedProvider.create(document)
    }
    val provider = NotebookCellLinesProvider.install(project, document) ?: return null
    return provider.create(document)
  }

  // The parsed notebook JSON is used when readable; the intervals are used otherwise, for example
  // when the text is not JSON.
  private fun notebookCells(project: Project, file: VirtualFile, document: Document): List<LspNotebookCell> {
    val jsonCells = notebookCellsFromJson(file, document)
    if (jsonCells != null) {
      return jsonCells
    }

    return intervals(project, document).map {
      LspNotebookCell(
        ordinal = it.ordinal,
        kind = cellKind(it),
        languageId = languageIdOrDefault(it),
        text = cellSource(document, it),
        firstContentLine = it.firstContentLine,
      )
    }
  }

  // Returns null unless the first non-whitespace character is '{' and the notebook parses. Every
  // JSON cell gets firstContentLine 0 and the same language id: the language info name, else the
  // kernel spec language, else python. That id is lowercased, and an empty one also becomes
  // python; markdown cells become Markup and all other cell types Code.
  private fun notebookCellsFromJson(file: VirtualFile, document: Document): List<LspNotebookCell>? {
    val source = document.charsSequence
    if (source.firstNonWhitespaceOrNull() != '{') {
      return null
    }

    val notebook = JupyterFileUtils.readNotebookOrNull(source, file.name, true) ?: return null
    val languageId = (notebook.languageInfo?.name ?: notebook.kernelSpec?.language ?: DEFAULT_LANGUAGE_ID)
      .lowercase()
      .ifEmpty { DEFAULT_LANGUAGE_ID }

    return notebook.computeCells().mapIndexed { ordinal, cell ->
      LspNotebookCell(
        ordinal = ordinal,
        kind = if (cell.cellType == JupyterCellType.MARKDOWN) NotebookCellKind.Markup else NotebookCellKind.Code,
        languageId = languageId,
        text = cell.source,
        firstContentLine = 0,
      )
    }
  }

  private fun CharSequence.firstNonWhitespaceOrNull(): Char? = firstOrNull { !it.isWhitespace() }

  // No cell metadata is sent; the cell's document reference is its cell URI.
  private fun createNotebookCell(cell: LspNotebookCell, notebookUri: String): NotebookCell =
    NotebookCell().apply {
      kind = cell.kind
      document = cellUri(notebookUri, cell.ordinal)
      metadata = null
    }

  // Each cell is stamped with the notebook document's version, not with a version of its own.
  private fun createTextDocumentItem(cell: LspNotebookCell, notebookUri: String, document: Document): TextDocumentItem =
    TextDocumentItem().apply {
      uri = cellUri(notebookUri, cell.ordinal)
      languageId = cell.languageId
      version = getDocumentVersion(document)
      text = cell.text
    }

  // A full-text replacement for one cell: the change event carries no range.
  private fun createTextDocumentChange(cell: LspNotebookCell, notebookUri: String, document: Document): NotebookDocumentChangeEventCellTextContent =
    NotebookDocumentChangeEventCellTextContent(
      VersionedTextDocumentIdentifier(cellUri(notebookUri, cell.ordinal), getDocumentVersion(document)),
      listOf(TextDocumentContentChangeEvent(cell.text)),
    )

  // Snapshots hold the cell URI rather than the ordinal, so hasSameStructure compares URIs.
  private fun createCellSnapshots(cells: List<LspNotebookCell>, notebookUri: String): List<CellSnapshot> =
    cells.map { cell ->
      CellSnapshot(cellUri(notebookUri, cell.ordinal), cell.kind, cell.languageId, cell.firstContentLine)
    }

  // Example: 'file:/p/n.ipynb' with ordinal 2 gives 'vscode-notebook-cell:/p/n.ipynb#cell-2'; a
  // notebook URI without the 'file:' prefix is kept whole after the scheme.
  private fun cellUri(notebookUri: String, ordinal: Int): String =
    "$CELL_URI_SCHEME:${notebookUri.removePrefix("file:")}#$CELL_FRAGMENT_PREFIX$ordinal"

  // Inverse of cellUri for file notebooks: drops the fragment and swaps the cell scheme back to
  // 'file:', while other URIs keep their base unchanged.
  private fun notebookUri(cellUri: String): String {
      val baseUri = cellUri.substringBefore("#")
      return if (baseUri.startsWith("$CELL_URI_SCHEME:")) {
          "file:${baseUri.removePrefix("$CELL_URI_SCHEME:")}"
      }
      else {
          baseUri
      }
  }

  // A numeric fragment without the prefix, such as '#4', still parses, because removePrefix leaves
  // it intact.
  private fun cellOrdinal(uri: String): Int? =
    URI.create(uri).fragment?.removePrefix(CELL_FRAGMENT_PREFIX)?.toIntOrNull()

  // Only markdown maps to Markup; every other interval type is sent as Code.
  private fun cellKind(interval: NotebookCellLines.Interval): NotebookCellKind =
    if (interval.type == CellType.MARKDOWN) NotebookCellKind.Markup else NotebookCellKind.Code

  // The language id comes from the interval data and is lowercased; a missing or empty id falls
  // back to python.
  private fun languageIdOrDefault(interval: NotebookCellLines.Interval): String =
    interval.data[NotebookCellLines.INTERVAL_LANGUAGE_KEY]
      ?.id
      ?.lowercase()
      ?.ifEmpty { DEFAULT_LANGUAGE_ID } ?: DEFAULT_LANGUAGE_ID

  // The text runs from the start of the first content line to the end of the last one, without the
  // final line separator, and an empty content range gives an empty string.
  private fun cellSource(document: Document, interval: NotebookCellLines.Interval): String {
    val lines = interval.contentLines
    if (lines.isEmpty()) return ""
    val startOffset = document.getLineStartOffset(lines.first)
    val endOffset = document.getLineEndOffset(lines.last)
    return document.getText(TextRange(startOffset, endOffset))
  }

  // DocumentEx exposes a modification sequence; other documents use the Long modification stamp
  // truncated to Int.
  private fun getDocumentVersion(document: Document): Int =
    if (document is DocumentEx) document.modificationSequence else document.modificationStamp.toInt()

  // A cell as sent to the server: the ordinal builds its URI, and firstContentLine is 0 for cells
  // read from JSON.
  private data class LspNotebookCell(
    val ordinal: Int,
    val kind: NotebookCellKind,
    val languageId: String,
    val text: String,
    val firstContentLine: Int,
  )

  /**
   * Cell document that translates cell-local positions to notebook host positions
   * by adding [cellHostLineOffset] to the line.
   */
  private class JupyterLspDocument(
    override val fileUri: String,
    override val id: TextDocumentIdentifier,
    /**
     * Host line of the cell's first content line.
     */
    private val cellHostLineOffset: Int
  ) : LspDocument {

    // Example: with cellHostLineOffset 10, cell position (2,4) maps to host (12,4); the column
    // stays as is because cell content starts at column 0 of its host line.
    override fun toHostPosition(position: Position): Position =
      Position(cellHostLineOffset + position.line, position.character)

    override fun toHostRange(range: Range): Range = Range(toHostPosition(range.start), toHostPosition(range.end))

    override fun toHostLine(line: Int): Int = cellHostLineOffset + line

    // A cell document maps only to itself, so transform runs once, with this document.
    override fun <T> mapToHost(input: T, transform: (LspDocument, T) -> T): T = transform(this, input)

  }

  companion object {
    private const val NOTEBOOK_TYPE: String = "jupyter-notebook"
    private const val DEFAULT_LANGUAGE_ID: String = "python"
    /**
     * cellUri and notebookUri must agree on this scheme for cell URIs to round-trip.
     */
    private const val CELL_URI_SCHEME: String = "vscode-notebook-cell"
    private const val CELL_FRAGMENT_PREFIX: String = "cell-"
    private const val JUPYTER_LSP_ENABLED_REGISTRY_KEY: String = "jupyter.lsp.enabled"
  }

  // Read on every call, so a change to the registry key affects the next acceptsFile or
  // acceptsUrl.
  private fun isJupyterLspEnabled(): Boolean = RegistryManager.getInstance().`is`(JUPYTER_LSP_ENABLED_REGISTRY_KEY)
}
