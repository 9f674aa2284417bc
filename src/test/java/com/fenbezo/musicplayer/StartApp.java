/*
 * Builds the launcher activity over the installed media folder and calls MediaLibrary.settle. It
 * then prints, in order, the action bar title, the visible text of each dialog still showing, each
 * left-menu item as label and detail, and the visible text under the fragment container.
 */
package com.fenbezo.musicplayer;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.musicplay.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command: runs the app's launcher activity on the Robolectric device, with the media files of the
 * folder named by -Dmedia=..., and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Without -Dmedia the current working directory is installed.
        MediaLibrary.install(new File(System.getProperty("media", ".")));
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();
        System.out.println(screen.getSupportActionBar().getTitle());
        // getShownDialogs also keeps dialogs that were dismissed, so isShowing picks out the ones
        // still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.print("dialog:");
                print(dialog.getWindow().getDecorView());
                System.out.println();
            }
        }
        for (Snapshot item : MainScreen.sliderItems) {
            System.out.println("menu: " + item.getLabel() + " (" + item.getDetail() + ")");
        }
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.fragmentstack);
        System.out.print("list:");
        print(list);
        System.out.println();
    }

    /**
     * Walks the tree depth first and prints the text of each TextView whose whole ancestor chain
     * is visible; a row with a title and an artist prints as " | title | artist".
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.print(" | " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
