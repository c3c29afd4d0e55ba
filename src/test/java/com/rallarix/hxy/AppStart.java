/*
 * Starts the local WebApiServer and opens MainActivity through MainActivityTest.open, which
 * returns once the start request's progress dialog has closed. It then prints every visible text
 * view in the content tree, the message of a dialog that is still showing, the latest toast, and
 * whether the screen is closing. The server stops in the finally block, so its port is freed even
 * when opening fails or times out.
 */
package com.rallarix.hxy;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiServer;

/**
 * The start, not a test (`mvn test -Dtest=AppStart`): starts the WebApi stand-in, opens MainActivity
 * under Robolectric as Android would, lets its start request answer and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebApiServer server = new WebApiServer();
        try {
            MainActivity activity = MainActivityTest.open();
            System.out.println("== " + activity.getTitle() + " (" + Constants.URL_HOST + ")");
            print(activity.findViewById(android.R.id.content));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that has already been dismissed is skipped so that its old message is not
            // printed.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println(activity.isFinishing() ? "== the screen closed" : "== the screen is open");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first and returns at any view that is not VISIBLE, so nothing under a
     * hidden or gone group is printed. Buttons and other TextView subclasses are printed with
     * their own class names.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
