// Stand-in for the Python plug-in's PyDebugValue: only what this project calls.
package com.jetbrains.python.debugger;

import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeEx;
import java.util.Map;

public class PyDebugValue extends XNamedValue implements PyXDebugValue {
  private static final Map<String, String> EVALUATOR_POSTFIXES =
    Map.of("ndarray", "Array", "DataFrame", "DataFrame", "Series", "Series", "GeoDataFrame", "DataFrame", "GeoSeries", "Series");
  private final String myType;
  private final String myTypeQualifier;
  private final String myValue;
  private final boolean myContainer;
  private final String myShape;
  private final boolean myIsReturnedVal;
  private PyFrameAccessor myFrameAccessor;
  private String myArrayElementType;

  /**
   * This stub drops isIPythonHidden, errorOnEval and typeRendererId, which the plug-in's
   * PyDebugValue keeps and exposes.
   */
  public PyDebugValue(String name, String type, String typeQualifier, String value, boolean container, String shape, boolean isReturnedVal,
                      boolean isIPythonHidden, boolean errorOnEval, String typeRendererId, PyFrameAccessor frameAccessor) {
    super(name);
    myType = type;
    myTypeQualifier = typeQualifier;
    myValue = value;
    myContainer = container;
    myShape = shape;
    myIsReturnedVal = isReturnedVal;
    myFrameAccessor = frameAccessor;
  }

  public PyDebugValue(PyDebugValue value, String newName) {
    this(newName, value.myType, value.myTypeQualifier, value.myValue, value.myContainer, value.myShape, value.myIsReturnedVal, false, false,
         null, value.myFrameAccessor);
  }

  public String getType() { return myType; }

  public String getValue() { return myValue; }

  public String getShape() { return myShape; }

  public boolean isContainer() { return myContainer; }

  @Override
  public PyFrameAccessor getFrameAccessor() { return myFrameAccessor; }

  @Override
  public void setFrameAccessor(PyFrameAccessor frameAccessor) { myFrameAccessor = frameAccessor; }

  /** The variable's name as its frame knows it. */
  public String getFullName() { return myName; }

  /** An array's element type (dtype), as the debugger reported it. */
  public String getArrayElementType() { return myArrayElementType; }

  public void setArrayElementType(String arrayElementType) { myArrayElementType = arrayElementType; }

  /**
   * Gives the bare name here, while the plug-in's PyDebugValue builds the expression through the
   * chain of parent values.
   */
  @Override
  public String getEvaluationExpression() { return myName; }

  @Override
  public void computePresentation(XValueNode node, XValuePlace place) {
    // Sets no icon, unlike the plug-in's PyDebugValue, which picks one by the kind of value.
    node.setPresentation(null, new XRegularValuePresentation(myValue == null ? "" : myValue, myType), myContainer);
  }

  /** The links that the PyDebugValueAdditionalHyperlinkProvider extensions give the node. */
  public void addAdditionalHyperlinks(XValueNode node) {
    if (!(node instanceof XValueNodeEx nodeEx)) return;
    for (PyDebugValueAdditionalHyperlinkProvider provider : PyDebugValueAdditionalHyperlinkProvider.EP_NAME.getExtensionList()) {
      XDebuggerTreeNodeHyperlink link = provider.provideHyperlink(this, nodeEx);
      if (link != null) nodeEx.addAdditionalHyperlink(link);
    }
  }

  /** The types that the data view shows, with the name of their view. */
  public static Map<String, String> getEvaluatorPostfixes() { return EVALUATOR_POSTFIXES; }
}
