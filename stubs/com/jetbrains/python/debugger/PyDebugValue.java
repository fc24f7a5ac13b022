// Stand-in for the Python plug-in's PyDebugValue: only what this project calls.
package com.jetbrains.python.debugger;

import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation;
import java.util.Map;

public class PyDebugValue extends XNamedValue {
  private static final Map<String, String> EVALUATOR_POSTFIXES =
    Map.of("ndarray", "Array", "DataFrame", "DataFrame", "Series", "Series", "GeoDataFrame", "DataFrame", "GeoSeries", "Series");
  private final String myType;
  private final String myTypeQualifier;
  private final String myValue;
  private final boolean myContainer;
  private final String myShape;
  private final boolean myIsReturnedVal;
  private final PyFrameAccessor myFrameAccessor;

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

  public PyFrameAccessor getFrameAccessor() { return myFrameAccessor; }

  @Override
  public String getEvaluationExpression() { return myName; }

  @Override
  public void computePresentation(XValueNode node, XValuePlace place) {
    node.setPresentation(null, new XRegularValuePresentation(myValue == null ? "" : myValue, myType), myContainer);
  }

  /** The data viewer's links; none in the stand-in. */
  public void addAdditionalHyperlinks(XValueNode node) { }

  /** The types that the data view shows, with the name of their view. */
  public static Map<String, String> getEvaluatorPostfixes() { return EVALUATOR_POSTFIXES; }
}
