// Stand-in for the IDE platform's OnePixelSplitter: only what this project calls. Its two
// components side by side (or one above the other); the proportion is not laid out.
package com.intellij.ui;

import java.awt.GridLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class OnePixelSplitter extends JPanel {
  private JComponent myFirstComponent;
  private JComponent mySecondComponent;

  public OnePixelSplitter(boolean vertical, float proportion) {
    super(vertical ? new GridLayout(2, 1) : new GridLayout(1, 2));
  }

  public JComponent getFirstComponent() { return myFirstComponent; }

  public void setFirstComponent(JComponent component) { myFirstComponent = replace(myFirstComponent, component, 0); }

  public JComponent getSecondComponent() { return mySecondComponent; }

  public void setSecondComponent(JComponent component) { mySecondComponent = replace(mySecondComponent, component, getComponentCount()); }

  private JComponent replace(JComponent old, JComponent component, int index) {
    if (old != null) remove(old);
    if (component != null) add(component, Math.min(index, getComponentCount()));
    return component;
  }
}
