/*
 * Tests a Help-menu toggle that shows or hides the cheat sheet view, running inside the workbench
 * as a startup hook. All tests run in one queued UI-thread task, in a fixed order. Each test goes
 * through test(), which counts passes and failures, and check() throws AssertionError to fail a
 * test. The tests share the page's cheat sheet view, so each starts from whatever view state the
 * previous one left.
 */
package com.teldenex.help.internal.action;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;

/**
 * Runs the tests on the UI thread once the workbench window is up, prints
 * "N passed, N failed" and closes the workbench.
 */
public class GuideLinesActionTest implements IStartup {

  /**
   * Used with findView and hideView; sheet() reads the shown cheat sheet through this view.
   */
  private static final String VIEW = "org.eclipse.ui.cheatsheets.views.CheatSheetView";

  private int passed;
  private int failed;

  @Override
  public void earlyStartup() {
    // Every test touches widgets, so the tests are queued onto the UI thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      test("toggle", this::toggle);
      test("closeView", this::closeView);
      test("run", this::run);
      test("isVisible", this::isVisible);
      test("errorDialog", this::errorDialog);
      System.out.println(passed + " passed, " + failed + " failed");
      PlatformUI.getWorkbench().close();
    });
  }

  private void test(String name, Runnable test) {
    try {
      test.run();
      passed++;
    } catch (Throwable e) {
      failed++;
      System.out.println("FAIL " + name + ": " + e);
    }
  }

  private static void check(boolean condition, String what) {
    if (!condition) {
      throw new AssertionError(what);
    }
  }

  private static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  private static String sheet() {
    CheatSheetView view = (CheatSheetView) page().findView(VIEW);
    // Null when the view is not open, which the "switched off" checks rely on.
    return view == null ? null : view.getCheatSheetViewer().getCheatSheetID();
  }

  /** Clicks the toggle in the Help menu: its checked state flips, then it runs. */
  private static IAction click() {
    WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    SubContributionItem item = (SubContributionItem) window.getMenuBarManager().findUsingPath("help/" + GuideLinesAction.ID);
    IAction toggle = ((ActionContributionItem) item.getInnerItem()).getAction();
    // Flipping the checked state before run() mirrors a menu click on a check-style item.
    toggle.setChecked(!toggle.isChecked());
    toggle.run();
    return toggle;
  }

  private void toggle() {
    click();
    check(GuideLinesAction.guidelines.equals(sheet()), "switched on, the guidelines show");
    click();
    check(sheet() == null, "switched off, no cheat sheet view");
  }

  private void closeView() {
    IAction toggle = click();
    // Hiding the view directly, not through the toggle, tests that the action notices the view
    // closing and unchecks itself.
    page().hideView(page().findView(VIEW));
    check(!toggle.isChecked(), "closing the view switches the toggle off");
    click();
    check(GuideLinesAction.guidelines.equals(sheet()) && toggle.isChecked(), "switched on again, the guidelines show");
    click();
  }

  private void run() {
    new GuideLinesAction().run();
    check(GuideLinesAction.guidelines.equals(sheet()), "run() opens the guidelines");
    new GuideLinesAction().run();
    check(sheet() == null, "run() hides them");
  }

  private void isVisible() {
    GuideLinesAction action = new GuideLinesAction();
    check(!action.isVisible(), "not visible before opening");
    action.run();
    check(action.isVisible(), "visible while open");
    // supplyAsync runs isVisible() on a pool thread, where it must report false even while the
    // view is open.
    check(!CompletableFuture.supplyAsync(action::isVisible).join(), "not visible off the UI thread");
    action.run();
    check(!action.isVisible(), "not visible once hidden");
  }

  /** run() fails off the UI thread: the error dialog is found, read and closed. */
  private void errorDialog() {
    Display display = Display.getCurrent();
    String[] shown = new String[1];
    // A pool thread makes run() take its off-UI-thread path; syncExec then queues the shell search
    // behind work already posted to the display.
    CompletableFuture<Void> opening = CompletableFuture.runAsync(() -> {
      new GuideLinesAction().run();
      display.syncExec(() -> {
        for (Shell shell : display.getShells()) {
          if (shell.getData() instanceof MessageDialog) {
            shown[0] = shell.getText() + ": " + text(shell);
            shell.close();
          }
        }
      });
    });
    // The UI thread keeps dispatching events here; without this loop the syncExec on the pool
    // thread could never run.
    while (!opening.isDone()) {
      display.readAndDispatch();
    }
    // "Error: " matches the title that ExceptionHandler.showDialog gives its dialog.
    check(shown[0] != null && shown[0].startsWith("Error: ") && shown[0].contains("Exception"), "error dialog: " + shown[0]);
  }

  private static String text(Composite composite) {
    String text = "";
    for (Control control : composite.getChildren()) {
      // Recursion gathers the text of labels nested in child composites, so message labels inside
      // inner composites are read too.
      text += control instanceof Label label ? label.getText() : control instanceof Composite c ? text(c) : "";
    }
    return text;
  }
}
