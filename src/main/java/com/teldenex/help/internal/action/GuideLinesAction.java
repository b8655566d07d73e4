package com.teldenex.help.internal.action;

import com.teldenex.rcp.simulations.commons.dialog.ExceptionHandler;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.CheatSheetListener;
import org.eclipse.ui.cheatsheets.ICheatSheetEvent;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;
import org.eclipse.ui.internal.cheatsheets.CheatSheetPlugin;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetViewer;

//------------------------------------------------------------------------------
/**
 * GuideLinesAction
 * delegate that implements toggle-visibility for the "guidelines" cheat sheet.
 *
 * @see IWorkbenchWindowActionDelegate
 */
//------------------------------------------------------------------------------
public class GuideLinesAction extends Action implements IWorkbenchWindowActionDelegate {

  private static final Logger logger = Logger.getLogger(GuideLinesAction.class);

  /**
   * ID of the guidelines cheat sheet.
   */
  public static final String guidelines = "com.teldenex.product.cheatsheet.allguidelines";
  public static final String ID = "com.teldenex.rcp.simulations.ui.actions.common.GuideLinesAction";

  //============================================================================
  /**
   * A wrapper for Eclipse's CheatSheetListener.
   * 
   * All calls to a CheatSheetListener arrive at method
   * {@link CheatSheetListener#cheatSheetEvent(ICheatSheetEvent event)}.
   * 
   * When cheat sheet is closed, we reset the checked-state of IAction.
   */
  private static class GuideLinesListener extends CheatSheetListener {

    private IAction action;

    public GuideLinesListener() {
    }

    public GuideLinesListener(IAction action) {
      setAction(action);
    }

    /**
     * @param action The runtime action delegate that is taking advantage of
     * this listener.
     */
    public void setAction(IAction action) {
      this.action = action;
    }

    /**
     * Closing of cheat sheet view is signaled to listener.
     * We need to take cheat sheet action out of "checked" state.
     * 
     * When the close button of "guidelines" is pushed,
     * this method resets checked-state of toggled-action.
     */
    public void cheatSheetEvent(ICheatSheetEvent event) {
      if (event != null) {
        int type = event.getEventType();
        // Only the close event matters, and every other event type is ignored. The uncheck keeps
        // the toggle in step when the user closes the view directly.
        if (type == ICheatSheetEvent.CHEATSHEET_CLOSED) {
          logger.info("event : ICheatSheetEvent.CHEATSHEET_CLOSED");
          // The listener may be built with no action, as happens when it is opened through run().
          if (action != null) {
            action.setChecked(false);
          }
        }
      }
    }
  }

  /**
   * Looks up the shared cheat sheet view by its ID in the active page. Returns null when that page
   * has no such view. Nothing here checks for a missing active window or page, so callers run it
   * inside a try.
   */
  private static CheatSheetView getCheatSheetView() {
    //acquire the resources
    IWorkbench workbench = CheatSheetPlugin.getPlugin().getWorkbench();
    IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
    IWorkbenchPage page = window.getActivePage();

    //acquire the view part via ID
    IViewPart view = page.findView("org.eclipse.ui.cheatsheets.views.CheatSheetView");
    if (view instanceof CheatSheetView) {
      return (CheatSheetView) view;
    } else {
      return null;
    }
  }

  private static IWorkbench getWorkbench() {
    return PlatformUI.getWorkbench();
  }

  private static IWorkbenchWindow getWorkbenchWindow() {
    IWorkbench workbench = getWorkbench();
    if (workbench != null) {
      return workbench.getActiveWorkbenchWindow();
    } else {
      logger.error("workbench == null");
      return null;
    }
  }

  private static IWorkbenchPage getWorkbenchPage() {
    IWorkbenchWindow workbenchWindow = getWorkbenchWindow();
    if (workbenchWindow != null) {
      return workbenchWindow.getActivePage();
    } else {
      logger.error("workbenchWindow == null");
      return null;
    }
  }

  /**
   * Hides the guidelines cheat sheet
   */
  private static void hideGuideLines() {
    CheatSheetView view = getCheatSheetView();
    if (view == null) {
      return;
    }

    IWorkbenchPage workbenchPage = getWorkbenchPage();
    if (workbenchPage != null) {
      workbenchPage.hideView(view);
    } else {
      logger.error("workbenchPage == null");
    }
  }

  /**
   * Returns the action instance that opens the guideline cheat sheet.
   */
  private OpenCheatSheetAction getCheatSheetAction() {
    return new OpenCheatSheetAction(guidelines);
  }

  @Override
  public void dispose() {
  }

  @Override
  public void init(IWorkbenchWindow window) {
  }

  public GuideLinesAction() {
    super();
  }

  /**
   * @return true, if workbench has currently a visible cheat sheet view.
   */
  public boolean isVisible() {
    // Any exception from the lookup, such as no active window or page, counts as "not visible".
    try {
      CheatSheetView view = getCheatSheetView();
      if (view != null) {
        return true;
      }
    } catch (Exception e) {
      //ignore
    }
    return false;
  }

  /**
   * If no cheat sheet view is visible and the given action is null or
   * checked, the guidelines cheat sheet is opened and a listener is attached
   * that unchecks the action when the cheat sheet is closed.
   * Otherwise the cheat sheet view is hidden.
   */
  @Override
  public void run(IAction action) {
    if (!isVisible()) {
      try {
        OpenCheatSheetAction cheatSheetAction = getCheatSheetAction();
        if (action != null && !action.isChecked()) {
          hideGuideLines();
        } else {
          // The view exists only after the cheat sheet has been opened. The listener is therefore
          // attached after this call, to the viewer found by the lookup.
          cheatSheetAction.run();

          /*
           * Add listener to let GuideLinesListener redefine the
           * state of toggled-action.
           */
          CheatSheetView view = getCheatSheetView();
          if (view != null) {
            CheatSheetViewer cheatSheetViewer = view.getCheatSheetViewer();
            if (cheatSheetViewer != null) {
              // A new listener is added on every open. With a null action it only logs when the
              // sheet closes.
              cheatSheetViewer.addListener(new GuideLinesListener(action));
            }
          }
        }
      } catch (Exception e) {
        ExceptionHandler.showDialog(e, e.getMessage());
        logger.error("exception error", e);
        e.printStackTrace();
      }
    } else {
      hideGuideLines();
    }
  }

  @Override
  public void run() {
    // With no action, this path opens or hides the sheet based only on whether the view is visible.
    run(null);
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
  }
}
