package com.fenbezo.musicplayer.format;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * {@link DialogFactory} builds the progress dialog shown while lists load.
 */
public class DialogFactory {

    /**
     * @return a spinner dialog that is not shown yet; callers show and dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * Dismisses the dialog. Its window may have gone with its activity in a rotation; that failed
     * dismiss is only logged.
     */
    public static void dismiss(ProgressDialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
