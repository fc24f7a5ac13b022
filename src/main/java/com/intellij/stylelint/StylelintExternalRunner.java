/*
 * Runs stylelint as a Node.js process on one stylesheet and turns its output into linter
 * annotations or, in fix mode, into the fixed file content. execute checks the file, project
 * trust, working directory and, for on-the-fly runs, unsaved config files, then validates the
 * interpreter and package and packs everything into a StylelintSessionData. runProcess starts the
 * process under background progress and writes the file content to stdin unless the interpreter is
 * Docker. It then captures the output with a ten-second timeout and reads the report from stdout
 * or stderr depending on the stylelint version. Failures become file-level warnings showing the
 * cleaned first line of the message, with an action to view the full process output.
 */
package com.intellij.stylelint;

import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.javascript.nodejs.execution.NodeProgressUtil;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.execution.ProcessWithCmdLine;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.lang.javascript.linter.JSLinterFileLevelAnnotation;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JSLinterUtil;
import com.intellij.lang.javascript.linter.JsqtViewProcessOutputAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.stylelint.config.StylelintConfigFileChangeTracker;
import com.intellij.stylelint.config.StylelintUnsavedConfigFileManager;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.text.SemVer;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances hold only the two mode flags; every other member is static and takes its inputs
 * through StylelintSessionData.
 */
public class StylelintExternalRunner {

  private static final Logger LOG = Logger.getInstance(StylelintExternalRunner.class);

  /**
   * Command-line flags for stylelint: "-f json" asks for the report that StylelintResultParser
   * reads, and "--fix" is passed instead of it in fix mode.
   */
  private static final String FORMAT_PARAMETER = "-f";
  private static final String JSON_FORMAT = "json";
  private static final String SYNTAX = "--syntax";
  private static final String CONFIG = "--config";
  private static final String STDIN_FILENAME = "--stdin-filename";
  private static final String FIX = "--fix";
  /**
   * Stripped from the first line of a warning, so "Error: No configuration provided" is shown as
   * "no configuration provided".
   */
  @NlsSafe private static final String DEFAULT_ERROR_PREFIX = "Error: ";
  @NlsSafe private static final String CONFIGURATION_ERROR_PREFIX = "ConfigurationError: ";
  /**
   * Upper bound for capturing process output; the timeout warning shows it in seconds (10_000 /
   * 1000 = 10).
   */
  private static final int DEFAULT_TIMEOUT_MILLIS = 10_000;

  /**
   * When true, config change tracking is started and unsaved config files must be saved before
   * stylelint runs.
   */
  private final boolean myIsOnTheFly;
  private final boolean myRunStylelintFix;

  public StylelintExternalRunner(boolean onTheFly, boolean runStylelintFix) {
    myIsOnTheFly = onTheFly;
    myRunStylelintFix = runStylelintFix;
  }

  /**
   * Returns null when the run is skipped: an invalid file or one without a parent, a disposed or
   * untrusted project, no working directory, or postponed on-the-fly saving. An interpreter or
   * package problem is returned as a file-level annotation instead.
   */
  public @Nullable JSLinterAnnotationResult execute(@NotNull JSLinterInput<StylelintState> input) {
    VirtualFile virtualFile = input.getVirtualFile();
    if (!virtualFile.isValid() || virtualFile.getParent() == null) {
      return null;
    }

    StylelintState state = input.getState();
    Project project = input.getProject();
    if (project.isDisposed()) {
      return null;
    }

    if (!TrustedProjects.isProjectTrusted(project)) {
      return null;
    }

    // A null working directory means there is nowhere to start the process, so nothing is linted.
    VirtualFile workingDirectory = ReadAction.compute(() -> StylelintUtil.findWorkingDirectory(virtualFile));
    if (workingDirectory == null) return null;

    if (myIsOnTheFly) {
      project.getService(StylelintConfigFileChangeTracker.class).startIfNeeded();
    }

    // Batch runs are always ready. On-the-fly runs re-check disposal inside the read action, and a
    // false result from requestSaveIfNeeded postpones linting until the candidate configs are
    // saved.
    boolean ready = !myIsOnTheFly || ReadAction.compute(() -> {
      if (project.isDisposed()) return false;
      Collection<VirtualFile> possibleConfigs = StylelintUtil.getPossibleConfigs(workingDirectory);
      return project.getService(StylelintUnsavedConfigFileManager.class).requestSaveIfNeeded(possibleConfigs);
    });
    if (!ready) {
      LOG.debug("Stylelint postponed because of unsaved configs");
      return null;
    }

    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    // A non-null annotation describes what is wrong with the interpreter or the stylelint package,
    // and it is reported instead of running.
    JSLinterFileLevelAnnotation error = JSLinterUtil.validateInterpreterAndPackage(project, interpreter, state.getStylelintPackage(), "stylelint", virtualFile);
    if (error != null) {
      return JSLinterAnnotationResult.create(input, error, null);
    }
    StylelintPackage stylelintPackage = StylelintPackage.fromNodePackage(project, state.getStylelintPackage());

    // The suggested syntax is only turned into a flag later, for stylelint versions below 14.
    StylelintSessionData sessionData = new StylelintSessionData(interpreter, stylelintPackage, workingDirectory,
                                                                state.getConfigFilePath(), virtualFile,
                                                                input.getFileContent(),
                                                                StylelintExternalRunner.suggestSyntax(input.getPsiFile()),
                                                                myRunStylelintFix);
    return stylelint(input, sessionData);
  }

  /**
   * Maps the LESS language to "less" and SCSS to "scss"; plain CSS and non-stylesheet files get
   * null, so no --syntax flag is added.
   */
  private static @Nullable String suggestSyntax(@NotNull PsiFile file) {
    if (!(file instanceof StylesheetFile)) return null;
    Language language = file.getLanguage();
    String languageId = language.getID();
    if ("LESS".equals(languageId)) {
      return "less";
    }
    else if ("SCSS".equals(languageId)) {
      return "scss";
    }
    return null;
  }

  /**
   * Wraps runProcess with timing for the debug log; runProcess is declared not-null, so counting
   * its errors needs no check.
   */
  private static JSLinterAnnotationResult stylelint(@NotNull JSLinterInput<StylelintState> input,
                                                    @NotNull StylelintSessionData sessionData) {
    long start = System.nanoTime();
    JSLinterAnnotationResult result = StylelintExternalRunner.runProcess(input, sessionData);
    logEnd(start, result.getErrors().size());
    return result;
  }

  private static @NotNull JSLinterAnnotationResult runProcess(@NotNull JSLinterInput<StylelintState> input,
                                                              @NotNull StylelintSessionData sessionData) {
    try {
      String message = StylelintBundle.message("stylelint.starting.process.progress.title");
      // Only the process start runs under the background progress; writing stdin and waiting for
      // output happen afterwards on the calling thread.
      ProcessWithCmdLine processWithCmdLine = NodeProgressUtil.withBackgroundProgress(input.getProject(), message, () -> {
        return startProcess(input.getProject(), sessionData);
      });

      KillableProcessHandler handler = processWithCmdLine.getProcessHandler();
      TargetedCommandLine commandLine = processWithCmdLine.getCommandLine();
      StylelintExternalRunner.logStart(sessionData, processWithCmdLine.getCommandLinePresentation());

      // When stdin is not used (Docker), the file was passed by path and its saved content is
      // linted instead.
      if (supportStdinClosing(sessionData.getInterpreter())) {
        try {
          writeFileContentToStdin(handler, sessionData, commandLine.getCharset());
        }
        catch (IOException ex) {
          LOG.warn(ex);
          // The output is still captured after a failed write, so the view-output action can show
          // what the process printed.
          ProcessOutput output = captureOutput(handler);
          output.appendStderr("\n" + ex.getMessage() + "\n");
          return createFileLevelWarning(ex.getMessage(), input, processWithCmdLine, output);
        }
      }
      ProcessOutput output = captureOutput(handler);
      // Output cut off by the timeout is no result: neither a report nor the fixed content.
      if (output.isTimeout()) {
        return createFileLevelWarning(StylelintBundle.message("stylelint.timeout.message", DEFAULT_TIMEOUT_MILLIS / 1000), input,
                                      processWithCmdLine, output);
      }
      SemVer version = sessionData.getStylelintPackage().getVersion();

      // From 16.0.0 on, the report is read from stderr. For older versions, for example 15.10.0,
      // any non-blank stderr is treated as a failure before stdout is parsed.
      boolean outputIsInStdErr = version != null && version.isGreaterOrEqualThan(16, 0, 0);
      if (!outputIsInStdErr) {
        String errorOutput = output.getStderr();
        if (!StringUtil.isEmptyOrSpaces(errorOutput)) {
          return createFileLevelWarning(errorOutput, input, processWithCmdLine, output);
        }
      }
      if (sessionData.isRunStylelintFix()) {
        // Exit code 2 only means problems are left after the fix; any other failure (a config error,
        // whose stderr is not checked above from 16.0.0 on) printed no fixed content.
        if (output.getExitCode() != 0 && output.getExitCode() != 2) {
          return createFileLevelWarning(output.getStderr(), input, processWithCmdLine, output);
        }
        // Without stdin the file was linted by path, so stdout is not taken as fixed content and
        // null is passed instead.
        String content = supportStdinClosing(sessionData.getInterpreter()) ? output.getStdout() : null;
        return new StylelintFixResult(content);
      }

      String stdout = outputIsInStdErr ? output.getStderr() : output.getStdout();
      try {
        // A null parse result means the text is not a report: blank text counts as no problems,
        // and any other text is shown as a warning.
        List<JSLinterError> errors = new StylelintResultParser().parse(stdout);
        if (errors == null) {
          if (StringUtil.isEmptyOrSpaces(stdout)) {
            return JSLinterAnnotationResult.createLinterResult(input, Collections.emptyList(), null);
          }

          return createFileLevelWarning(stdout, input, processWithCmdLine, output);
        }
        else {
          return JSLinterAnnotationResult.createLinterResult(input, errors, null);
        }
      }
      catch (Exception e) {
        // Parser exceptions are surfaced as a warning carrying the exception message, together
        // with the process output.
        return createFileLevelWarning(e.getMessage(), input, processWithCmdLine, output);
      }
    }
    catch (ExecutionException e) {
      // Starting the process failed, so there is no output to attach and the plain warning
      // overload is used.
      return createFileLevelWarning(e.getMessage(), input);
    }
  }

  /**
   * The try-with-resources closes stdin after writing, which lets stylelint see the end of its
   * input. requireNonNull throws if the handler exposes no input stream, and a wrapped write
   * failure carries the whole file content in its message.
   */
  private static void writeFileContentToStdin(@NotNull ProcessHandler processHandler,
                                              @NotNull StylelintSessionData sessionData,
                                              @NotNull Charset charset) throws IOException {
    String content = sessionData.getFileToLintContent();
    try (OutputStream inputStream = Objects.requireNonNull(processHandler.getProcessInput())) {
      inputStream.write(content.getBytes(charset));
      inputStream.flush();
    }
    catch (IOException ex) {
      throw new IOException("Failed to write file content to stdin\n\n" + content, ex);
    }
  }

  /**
   * Builds the command line in this order: the stylelint entry file, --fix or "-f json", --config,
   * --syntax, and then either --stdin-filename or the file path.
   */
  private static @NotNull ProcessWithCmdLine startProcess(@NotNull Project project,
                                                          @NotNull StylelintSessionData sessionData) throws ExecutionException {
    NodeTargetRun nodeTargetRun = new NodeTargetRun(sessionData.getInterpreter(), project, null, NodeTargetRunOptions.of(false));
    TargetedCommandLineBuilder commandLine = nodeTargetRun.getCommandLineBuilder();
    File workDirIo = VfsUtilCore.virtualToIoFile(sessionData.getWorkingDir());
    // The working directory is mapped to its path on the target, while workDirIo keeps the local
    // absolute path that the relative file path is computed from below.
    commandLine.setWorkingDirectory(nodeTargetRun.requestUploadProjectRootAndGetPath(workDirIo.getAbsolutePath()));

    sessionData.getStylelintPackage().addMainEntryJsFile(nodeTargetRun);
    if (sessionData.isRunStylelintFix()) {
      commandLine.addParameter(FIX);
    }
    else {
      commandLine.addParameters(FORMAT_PARAMETER, JSON_FORMAT);
    }

    // An empty config path adds no --config, so stylelint is left to find its own configuration.
    String configFilePath = FileUtil.toSystemDependentName(sessionData.getConfigFilePath());
    if (!configFilePath.isEmpty()) {
      commandLine.addParameter(CONFIG);
      commandLine.addParameter(nodeTargetRun.path(configFilePath));
    }

    SemVer version = sessionData.getStylelintPackage().getPackage().getVersion(project);
    // The version is read through the node package here. For example, 13.13.1 on an SCSS file adds
    // "--syntax scss", while 14.0.0 or an unknown version adds nothing.
    if (version != null && !version.isGreaterOrEqualThan(14, 0, 0) && sessionData.getSyntax() != null) {
      commandLine.addParameters(SYNTAX, sessionData.getSyntax());
    }
    String fileToLint = FileUtil.toSystemDependentName(sessionData.getFileToLint().getPath());
    if (supportStdinClosing(nodeTargetRun.getInterpreter())) {
      // With working directory /p and file /p/src/a.css, this passes "src/a.css"; if no relative
      // path exists, the flag is omitted.
      String relativePath = FileUtil.getRelativePath(workDirIo.getAbsolutePath(), fileToLint, File.separatorChar);
      if (relativePath != null) {
        commandLine.addParameters(STDIN_FILENAME, relativePath);
      }
    }
    else {
      // The file is passed by path here, so unsaved changes are saved to disk first
      ApplicationManager.getApplication().invokeAndWait(() -> FileDocumentManager.getInstance().saveAllDocuments());
      // The path goes through nodeTargetRun.path so that it names the file as seen by the target
      // interpreter.
      commandLine.addParameter(nodeTargetRun.path(fileToLint));
    }

    return nodeTargetRun.startProcessEx();
  }

  /**
   * Uses the current progress indicator when there is one, so the wait can be cancelled; either
   * way it waits up to DEFAULT_TIMEOUT_MILLIS, after which the output reports isTimeout.
   */
  private static @NotNull ProcessOutput captureOutput(@NotNull BaseOSProcessHandler handler) {
    CapturingProcessRunner processRunner = new CapturingProcessRunner(handler);
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    return indicator != null
           ? processRunner.runProcess(indicator, DEFAULT_TIMEOUT_MILLIS)
           : processRunner.runProcess(DEFAULT_TIMEOUT_MILLIS);
  }

  /**
   * False only for Docker interpreters, which get the file by path rather than on stdin.
   */
  private static boolean supportStdinClosing(@NotNull NodeJsInterpreter interpreter) {
    return !NodeJsRemoteInterpreter.isDocker(interpreter);
  }

  /**
   * Used when no process output exists; the text is shown as is, without trimming or a view-output
   * action.
   */
  private static @NotNull JSLinterAnnotationResult createFileLevelWarning(@NotNull @InspectionMessage String text,
                                                                          @NotNull JSLinterInput<StylelintState> input) {
    return JSLinterAnnotationResult.create(input, new JSLinterFileLevelAnnotation(text), null);
  }

  private static @NotNull JSLinterAnnotationResult createFileLevelWarning(@NotNull String message,
                                                                          @NotNull JSLinterInput<StylelintState> input,
                                                                          @NotNull ProcessWithCmdLine processWithCmdLine,
                                                                          @NotNull ProcessOutput output) {
    JsqtViewProcessOutputAction viewOutputAction = new JsqtViewProcessOutputAction(
      JavaScriptBundle.message("javascript.linter.error.failed.to.lint",
                               input.getVirtualFile().getPath()),
      JavaScriptLanguageIcons.FileTypes.Stylelint,
      processWithCmdLine.buildGeneralCommandLine(),
      processWithCmdLine.getProcessHandler(),
      output);
    // Keeps only the first line, then drops "Error: " and then "ConfigurationError: ", and
    // lowercases the first letter. For example, "Error: Could not find x\n    at ..." becomes
    // "could not find x".
    String firstLine = StringUtil.splitByLines(message)[0];
    firstLine = StringUtil.trimStart(firstLine, DEFAULT_ERROR_PREFIX);
    firstLine = StringUtil.trimStart(firstLine, CONFIGURATION_ERROR_PREFIX);
    firstLine = StringUtil.decapitalize(firstLine);
    return JSLinterAnnotationResult.create(input,
                                           new JSLinterFileLevelAnnotation(firstLine, viewOutputAction)
                                             .withIcon(JavaScriptLanguageIcons.FileTypes.Stylelint),
                                           null);
  }

  /**
   * The command line presentation comes from ProcessWithCmdLine, so the log shows the arguments as
   * they were built in startProcess.
   */
  private static void logStart(@NotNull StylelintSessionData sessionData, @NotNull String commandLine) {
    String version = sessionData.getStylelintPackage().getVersionStr();
    String fileToLint = sessionData.getFileToLint().getPath();
    LOG.debug(String.format("Running stylelint@%s at %s$ %s", version, fileToLint, commandLine));
  }

  private static void logEnd(long start, int problemCount) {
    long durationMillis = TimeoutUtil.getDurationMillis(start);
    // The format string starts with the localized stylelint error prefix, then the elapsed
    // milliseconds and the number of problems from the result.
    LOG.debug(String.format(StylelintBundle.message("stylelint.error.prefix") + " done in %d ms, found %d problems",
                            durationMillis,
                            problemCount));
  }
}
