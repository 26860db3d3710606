/*
 * Reads the screen name and the tap list from system properties, opens that activity through Host,
 * then applies each tap in order, printing the screen after opening and after every tap. A failing
 * or unknown tap ends the run at that point, and the screen is closed in every case.
 */
package com.mivorio.dev288282.app335976;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: opens the screen named by -Dscreen (a class name in the app's package) under
 * Robolectric, applies the taps in -Dtaps (comma-separated: row:N, play, pause, stop,
 * tap:VIEW_ID_NAME (e.g. next, prev, indicator_shuffle, indicator_repeat), seek:SECONDS (the seek bar),
 * menu:ITEM_ID_NAME, context:N:ENTRY TITLE, wait:SECONDS, ok (the open dialog's button),
 * allow and deny (answer the open permission prompt),
 * reopen (close the screen and open it anew), restart (leave the screen and come back),
 * page:N (the pager shows page N, as a swipe does), back (the back key: close the screen that the
 * app opened over this one)), and prints what the screen shows after opening and after each tap.
 * See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // With no -Dscreen, Radio55953 opens.
        String name = System.getProperty("screen", "Radio55953");
        // The name is looked up in this class's own package; a missing class throws
        // ClassNotFoundException and a class that is not an Activity throws ClassCastException.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Host host = new Host().open(screen);
        try {
            System.out.println("== open " + name + "\n" + host.screen());
            String taps = System.getProperty("taps", "");
            // An empty -Dtaps splits into one empty entry, which the check below skips, so only
            // the opened screen is printed.
            for (String tap : taps.split(",")) {
                tap = tap.trim();
                if (tap.isEmpty()) continue;
                // A limit of 3 keeps a context entry title whole even if it holds a colon:
                // "context:1:Track info" gives "context", "1" and "Track info".
                String[] part = tap.split(":", 3);
                switch (part[0]) {
                    case "row": host.tapRow(Integer.parseInt(part[1])); break;
                    case "play": host.tap(R.id.play); break;
                    case "pause": host.tap(R.id.pause); break;
                    case "stop": host.tap(R.id.stop); break;
                    // The view id is found by reflection on the R.id field of that name; a name
                    // with no field throws NoSuchFieldException.
                    case "tap": host.tap(R.id.class.getField(part[1]).getInt(null)); break;
                    case "seek": host.seek(Integer.parseInt(part[1])); break;
                    case "menu": host.menu(R.id.class.getField(part[1]).getInt(null)); break;
                    case "context": host.contextMenu(Integer.parseInt(part[1]), part[2]); break;
                    case "wait": host.waitFor(Integer.parseInt(part[1])); break;
                    case "ok": host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); break;
                    case "allow": host.answerPermissions(true); break;
                    case "deny": host.answerPermissions(false); break;
                    case "reopen": host.reopen(); break;
                    // Runs the lifecycle as leaving and returning does, stop then restart, start
                    // and resume, and then lets queued work finish before printing.
                    case "restart": host.controller.stop().restart().start().resume(); host.settle(); break;
                    case "page": host.page(Integer.parseInt(part[1])); break;
                    case "back": host.back(); break;
                    default: throw new IllegalArgumentException("unknown tap " + tap);
                }
                System.out.println("== " + tap + "\n" + host.screen());
            }
        } finally {
            host.close();
        }
    }
}
