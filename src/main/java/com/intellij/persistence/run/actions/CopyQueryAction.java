/*
 * Copies the query text of the result panel taken from the action's data context to the system
 * clipboard. Update enables the action only when that panel and its query text exist, and sets
 * both icons to an empty icon.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ui.EmptyIcon;

import java.awt.datatransfer.StringSelection;

public class CopyQueryAction extends IconWithTextAction implements DumbAware {
  @Override
  public void update(final AnActionEvent e) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());

    // Either a missing panel or a null query disables the action.
    e.getPresentation().setEnabled(resultPanel != null && resultPanel.getQueryText() != null);
    e.getPresentation().setDisabledIcon(EmptyIcon.ICON_0);
    e.getPresentation().setIcon(EmptyIcon.ICON_0);
  }

  public void actionPerformed(final AnActionEvent e) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    // The panel is fetched again rather than trusting update; without one, the clipboard is left
    // unchanged.
    if (resultPanel == null) return;
    CopyPasteManager.getInstance().setContents(new StringSelection(resultPanel.getQueryText()));
  }
}
