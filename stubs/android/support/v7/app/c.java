package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated alert dialog {@code android.support.v7.app.c}
 * and its builder {@code c.a}, which the served support library doesn't hold under these names.
 * It hands everything on to android.app.AlertDialog.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /**
     * The builder: b(message), a(positive listener), b(negative listener), a(cancel listener),
     * a().a(view) for the content view and b() to create the dialog. The buttons take the
     * framework's OK and Cancel labels.
     */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok),
                    listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * The content part of the builder, whose a(View) sets the dialog's view.
         */
        public a a() {
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
