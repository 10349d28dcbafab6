/*
 * Handles a dialog button click according to a type code. Code 0 dismisses the dialog and confirms
 * a JavaScript prompt with the trimmed text of an edit field. Any other code reports a cancelled
 * update to the plugin. The constructor's target and data must match the chosen code, since they
 * are cast to different types.
 */
package app.plugin.task;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import app.bridge.SignInState;
import app.bridge.UpdateException;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int type; public final Object target, data;

    public DialogClickHandler(final Object target, final Object data, final int type) {
        this.type = type;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (type) {
            case 0: {
                final EditText target = (EditText) this.target;
                final JsPromptResult data = (JsPromptResult) this.data;
                // The dialog is closed before the prompt result is confirmed.
                dialog.dismiss();
                data.confirm(target.getText().toString().trim());
                break;
            }
            default: {
                final CalendarUpdaterPlugin target = (CalendarUpdaterPlugin) this.target;
                final SignInState data = (SignInState) this.data;
                // The same cancellation code is passed both as the exception message and as the
                // failure reason.
                target.failUpdate(data, new UpdateException("UPDATE_CANCELLED"), "UPDATE_CANCELLED");
                break;
            }
        }
    }
}
