/*
 * Callback through which a screen receives the result of a ConfirmForm.
 */
package timelog;

public interface DialogListener {
    int onDialogResult(int result, ConfirmForm dialog);
}
