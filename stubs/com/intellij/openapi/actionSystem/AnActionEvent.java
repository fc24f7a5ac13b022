// Stand-in for the IDE platform's AnActionEvent: only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import java.awt.event.InputEvent;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final Presentation myPresentation;
  private final String myPlace;
  private final @Nullable InputEvent myInputEvent;
  private final CoroutineScope myCoroutineScope;

  public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation, @NotNull String place,
                       @Nullable InputEvent inputEvent, @NotNull CoroutineScope coroutineScope) {
    myDataContext = dataContext;
    myPresentation = presentation;
    myPlace = place;
    myInputEvent = inputEvent;
    myCoroutineScope = coroutineScope;
  }

  public static @NotNull AnActionEvent createFromDataContext(@NotNull String place, @Nullable Presentation presentation,
                                                             @NotNull DataContext dataContext) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place, null,
                             CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()));
  }

  /**
   * The UI kind and the input event are ignored here, and getInputEvent gives null. The platform
   * keeps both.
   */
  public static @NotNull AnActionEvent createEvent(@NotNull DataContext dataContext, @Nullable Presentation presentation,
                                                   @NotNull String place, @NotNull ActionUiKind uiKind, @Nullable InputEvent event) {
    return createFromDataContext(place, presentation, dataContext);
  }

  public @Nullable Project getProject() { return getData(CommonDataKeys.PROJECT); }

  public @NotNull DataContext getDataContext() { return myDataContext; }

  public <T> @Nullable T getData(@NotNull DataKey<T> key) { return myDataContext.getData(key); }

  public <T> @NotNull T getRequiredData(@NotNull DataKey<T> key) {
    T data = getData(key);
    if (data == null) throw new IllegalStateException("No " + key + " in the data context");
    return data;
  }

  public @NotNull Presentation getPresentation() { return myPresentation; }

  public @NotNull String getPlace() { return myPlace; }

  public @Nullable InputEvent getInputEvent() { return myInputEvent; }

  public @NotNull CoroutineScope getCoroutineScope() { return myCoroutineScope; }

  public @NotNull ActionManager getActionManager() { return ActionManager.getInstance(); }

  /**
   * Always false in this stub, whatever the place or UI kind. The platform answers by how the
   * event was made.
   */
  public boolean isFromActionToolbar() { return false; }

  public boolean isFromContextMenu() { return false; }

  public boolean isFromSearchPopup() { return ActionPlaces.ACTION_SEARCH.equals(myPlace); }
}
