// Stand-in for appcompat-v7's shortened android.support.v7.app.c, its AlertDialog, with the builder
// c.a (appcompat-v7 is not served). Built on the platform AlertDialog; the builder supplies the
// button labels android.R.string.ok (positive) and android.R.string.cancel (negative).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private String message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Leaves the dialog as the platform makes it. */
        public a a() {
            return this;
        }

        /** The message. */
        public a b(String message) {
            this.message = message;
            return this;
        }

        /** The custom content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Builds the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
