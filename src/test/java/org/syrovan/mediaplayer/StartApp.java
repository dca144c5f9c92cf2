package org.syrovan.mediaplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, Android's host here, and prints what the player screen shows.
 * It plays Android's part only: the user's grant at the permission prompt, the launcher, and the
 * creation of the components that the app starts. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The grant comes before the start, as the user's answer to the permission prompt.
        Host.grant();
        Activity player = Host.start().get();

        System.out.println("== " + player.getTitle() + " ==");
        print(player.getWindow().getDecorView());
        for (int id : new int[] {R.id.songDescription1, R.id.songDescription2, R.id.songDescription3, R.id.status}) {
            System.out.println(player.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) player.findViewById(id)).getText());
        }
    }

    private static void print(View view) {
        // A hidden view and all it holds are skipped, so only what the screen shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed. Image buttons print their content description instead.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
