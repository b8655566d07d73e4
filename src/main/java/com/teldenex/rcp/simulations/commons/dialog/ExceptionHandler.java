package com.teldenex.rcp.simulations.commons.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

//------------------------------------------------------------------------------
/**
 * ExceptionHandler
 * shows an exception to the user in an error dialog.
 */
//------------------------------------------------------------------------------
public class ExceptionHandler {

  /**
   * Opens an error dialog with the given message and the exception's text.
   * May be called from any thread: the dialog opens on the workbench's UI thread.
   *
   * @param e the exception to show
   * @param message the message for the user, may be null
   */
  public static void showDialog(final Throwable e, final String message) {
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog.openError(null, "Error",
        message == null ? e.toString() : message + "\n\n" + e));
  }
}
