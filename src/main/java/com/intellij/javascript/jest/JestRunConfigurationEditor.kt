/*
 * Builds the settings form of a Jest run configuration and moves values between it and the
 * configuration's run settings. The constructor creates every field and lays them out in one
 * panel, which createEditor hands out. Several fields depend on the working-directory text field:
 * the configuration-file combo gets it at creation, and the Jest package field reads it to find
 * its context directory, so that field must exist before the others. resetEditorFrom fills the
 * fields from the stored settings, and applyEditorTo builds a new settings object from them. The
 * companion object also guesses a default Jest config file from a working directory.
 */
package com.intellij.javascript.jest

import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.javascript.testing.runScope.JsTestRunScopeComponent
import com.intellij.lang.javascript.JavaScriptBundle.message
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton
import com.intellij.util.text.nullize
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.SwingHelper.addHistoryOnExpansion
import com.intellij.util.ui.SwingHelper.installFileCompletionAndBrowseDialog
import com.intellij.util.ui.UIUtil.removeMnemonic
import com.intellij.webcore.ui.PathShortener
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor

class JestRunConfigurationEditor(project: Project) : SettingsEditor<JestRunConfiguration>() {
  private val configPathTextFieldWithBrowseButton: TextFieldWithHistoryWithBrowseButton
  private val interpreterField: NodeJsInterpreterField
  private val nodeOptionsEditor: RawCommandLineEditor
  private val jestPackageField: NodePackageField
  private val workingDirComponent: TextFieldWithBrowseButton
  private val jestOptionsEditor: RawCommandLineEditor
  private val envVarsComponent: EnvironmentVariablesTextFieldWithBrowseButton
  private val scopeComponent: JsTestRunScopeComponent
  private val panel: JPanel

  init {
    interpreterField = NodeJsInterpreterField(project)
    nodeOptionsEditor = RawCommandLineEditor().withMonospaced(false)
    workingDirComponent = createWorkingDirComponent(project)
    // The working-directory text field is passed in, so it must already exist here.
    configPathTextFieldWithBrowseButton = createConfigurationFileTextField(project, workingDirComponent.textField)
    PathShortener.enablePathShortening(configPathTextFieldWithBrowseButton.childComponent.textEditor, null)
    PathShortener.enablePathShortening(workingDirComponent.textField, null)
    // The package lookup uses the directory typed in the working-directory field; a blank value
    // becomes null through nullize(true), so no file lookup is made and the context is null.
    jestPackageField = NodePackageField(interpreterField, JestPackage.descriptor) {
      PathShortener.getAbsolutePath(workingDirComponent.textField).nullize(true)?.let {
        LocalFileSystem.getInstance().findFileByPath(it)
      }
    }
    jestOptionsEditor = createJestOptionsEditor()
    envVarsComponent = EnvironmentVariablesTextFieldWithBrowseButton()
    // The environment-variables label's width is passed to the scope component, which lays out its
    // own rows apart from the form.
    val longestLabelWidth = JLabel(removeMnemonic(message("rc.environmentVariables.label"))).preferredSize.width
    scopeComponent = JsTestRunScopeComponent(project, longestLabelWidth, true)
    panel = FormBuilder()
      .setAlignLabelOnRight(false)
      .addLabeledComponent(message("jest.rc.configurationFile.label"), configPathTextFieldWithBrowseButton)
      .addSeparator(8)
      .addLabeledComponent(NodeJsInterpreterField.getLabelTextForComponent(), interpreterField, 8)
      .addLabeledComponent(message("rc.nodeOptions.label"), nodeOptionsEditor)
      .addLabeledComponent(message("jest.rc.jestPackageField.label"), jestPackageField)
      .addLabeledComponent(message("rc.workingDirectory.label"), workingDirComponent)
      .addLabeledComponent(message("jest.rc.jestOptions.label"), jestOptionsEditor)
      .addLabeledComponent(message("rc.environmentVariables.label"), envVarsComponent)
      .addSeparator(8)
      .addComponent(scopeComponent.component)
      .panel
  }

  /**
   * The config path is also pushed into the combo's history, so the stored file stays in the
   * drop-down list; the package comes from the configuration, not from the settings object.
   */
  override fun resetEditorFrom(runConfiguration: JestRunConfiguration) {
    val runSettings = runConfiguration.runSettings
    configPathTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.configFileSystemDependentPath)
    interpreterField.interpreterRef = runSettings.interpreterRef
    nodeOptionsEditor.text = runSettings.nodeOptions
    jestPackageField.selected = runConfiguration.jestPackage
    workingDirComponent.text = runSettings.workingDirSystemDependentPath
    jestOptionsEditor.text = runSettings.jestOptions
    envVarsComponent.setData(runSettings.envData)
    scopeComponent.resetEditorFrom(runSettings.scope)
  }

  /**
   * A new settings object is built from every field and replaces the old one whole, so a setting
   * with no field here is not carried over; both paths are read through PathShortener to get
   * absolute paths from shortened text.
   */
  @Throws(ConfigurationException::class)
  override fun applyEditorTo(runConfiguration: JestRunConfiguration) {
    val builder = JestRunSettings.Builder()
    builder.configFilePath = PathShortener.getAbsolutePath(configPathTextFieldWithBrowseButton.childComponent.textEditor)
    builder.interpreterRef = interpreterField.interpreterRef
    builder.nodeOptions = nodeOptionsEditor.text
    builder.jestPackage = jestPackageField.selected
    builder.workingDir = PathShortener.getAbsolutePath(workingDirComponent.textField)
    builder.jestOptions = jestOptionsEditor.text
    builder.envData = envVarsComponent.data
    builder.scope = scopeComponent.getScope()
    runConfiguration.setRunSettings(builder.build())
  }

  override fun createEditor(): JComponent = panel

  companion object {
    private fun createJestOptionsEditor(): RawCommandLineEditor {
      val editor = RawCommandLineEditor().withMonospaced(false)
      editor.editorField.emptyText.text = message("jest.rc.jestOptions.emptyText")
      return editor
    }

    private fun createConfigurationFileTextField(project: Project,
                                                 workingDir: JTextField): TextFieldWithHistoryWithBrowseButton {
      val textFieldWithHistoryWithBrowseButton = TextFieldWithHistoryWithBrowseButton()
      val textFieldWithHistory = textFieldWithHistoryWithBrowseButton.childComponent
      textFieldWithHistory.historySize = -1
      textFieldWithHistory.setMinimumAndPreferredWidth(0)
      PathShortener.enablePathShortening(textFieldWithHistory.textEditor, null)
      // The list is rebuilt each time the popup opens: project config files are turned into
      // system-dependent paths, with the user home shown in short form (for example
      // "/home/u/p/jest.config.js" as "~/p/jest.config.js"), then sorted as strings.
      addHistoryOnExpansion(textFieldWithHistory) { JestUtil.listPossibleConfigFilesInProject(project)
        .map<VirtualFile, String> { file ->
          FileUtil.getLocationRelativeToUserHome(
            FileUtil.toSystemDependentName(file.path), false)
        }
        .sorted() }
      val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
        .withTitle(message("jest.rc.configurationFile.title"))
      // The combo's editor is replaced by one that is given the working-directory field and the
      // project.
      textFieldWithHistoryWithBrowseButton.childComponent.setEditor(
        WorkingDirComboBoxEditor(workingDir, project))
      installFileCompletionAndBrowseDialog(project, textFieldWithHistoryWithBrowseButton, descriptor)
      textFieldWithHistory.addPopupMenuListener(HistoryPopupMenuListener(textFieldWithHistory))
      return textFieldWithHistoryWithBrowseButton
    }

    /**
     * Returns null for an empty string, for a path with no file, or for a file that is not a
     * directory; otherwise the Jest run configuration producer guesses the working directory from
     * it, and that directory's default config file is returned, or null if no directory is
     * guessed.
     */
    fun inferJestConfigByWorkingDir(project: Project, workingDirectory: String): VirtualFile? {
      if (workingDirectory.isEmpty()) {
        return null
      }
      val workingDir = LocalFileSystem.getInstance().findFileByPath(workingDirectory)
      return if (workingDir != null && workingDir.isDirectory) {
        val producer = RunConfigurationProducer.getInstance(
          JestRunConfigurationProducer::class.java)
        val guessedWorkingDir = producer.guessWorkingDir(project, workingDir)
        if (guessedWorkingDir != null) {
          JestRunConfigurationProducer.findDefaultConfigFile(guessedWorkingDir)
        } else null
      } else null
    }

    /**
     * The browse dialog here picks a single folder, while the config-file field picks a single
     * file that is not in a jar.
     */
    private fun createWorkingDirComponent(project: Project): TextFieldWithBrowseButton {
      val textFieldWithBrowseButton = TextFieldWithBrowseButton()
      val descriptor: FileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
        .withTitle(message("rc.workingDirectory.browseDialogTitle"))
      installFileCompletionAndBrowseDialog(project, textFieldWithBrowseButton, descriptor)
      return textFieldWithBrowseButton
    }
  }
}
