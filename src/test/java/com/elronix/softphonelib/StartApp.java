/*
 * Drives the app from a script of actions and prints each screen that follows. run launches the
 * host, shows the start screen, then reads the file line by line, skipping blank lines and those
 * starting with #, and passes each line to act, which maps its first word to a host or PBX call. A
 * failing action is printed and the run goes on; the loop ends at the end of the file or once the
 * host reports it has exited. show prints the screen after every line and, when native graphics is
 * on, numbers each PNG shot.
 */
package com.elronix.softphonelib;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The start: runs the app in Robolectric, its host here, with the user's actions one per line
 * from the file named by -Dactions. After each it prints what the screen shows and, where native
 * graphics runs (-Dscreens.dir given and robolectric.graphicsMode NATIVE), writes a PNG of it.
 * The actions are listed in the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private Host host;
    /**
     * Running count of PNG shots, put first in each file name so the files sort in the order they
     * were taken.
     */
    private int shot = 0;

    @Test
    public void run() throws Exception {
        host = Host.launch();
        System.out.println("(the stand-in PBX takes links at " + host.pbxAddress() + ")");
        show("start");
        String actions = System.getProperty("actions");
        // Without an actions file only the start screen is printed.
        if (actions == null || actions.isEmpty()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(actions))) {
            for (String line; (line = in.readLine()) != null && !host.exited; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    // At most three parts: the action, its first argument and all the rest as one
                    // string with its spaces. For "type nameField Bob Brown", w[1] is nameField,
                    // w[2] is Bob Brown and rest is "nameField Bob Brown".
                    String[] w = line.split("\\s+", 3);
                    act(w, line.substring(w[0].length()).trim());
                } catch (Exception e) {
                    System.out.println("! " + line + ": " + e);
                }
                show(line);
            }
        }
    }

    /** Does one action: w holds its first words, rest all that follows the action's name. */
    private void act(String[] w, String rest) throws Exception {
        switch (w[0]) {
            case "tap": host.tap(rest); break;
            case "longtap": host.longTap(rest); break;
            case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
            case "done": host.done(w[1]); break;
            // A key name such as enter becomes KEYCODE_ENTER before keyCodeFromString looks it up.
            case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase())); break;
            case "back": host.key(KeyEvent.KEYCODE_BACK); break;
            case "menu": host.menu(w[1]); break;
            case "pref": host.pref(w[1]); break;
            case "grant": host.answerPermissions(true); break;
            case "deny": host.answerPermissions(false); break;
            case "wait": host.settle(Long.parseLong(w[1])); break;
            case "refresh": host.pullToRefresh(); break;
            case "slide": host.slide(w[1], w[2].equals("right")); break;
            case "notification": host.tapNotification(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null); break;
            case "return": host.leaveOutside(); break;
            case "pick": host.pickRingTone(w[1].equals("silent") ? null : w[1]); break;
            case "pbx": {
                // Splits the pbx arguments into at most three, the last keeping its spaces: "pbx
                // chat bob alice hello there" gives bob, alice and "hello there". Too few
                // arguments fail with an index error, which run prints.
                String[] a = w.length > 2 ? w[2].split(" ", 3) : new String[0];
                switch (w[1]) {
                    case "show":
                        System.out.print(host.pbx.describe());
                        for (String h : host.pbx.heard()) System.out.println("heard: " + h);
                        break;
                    case "stop": host.pbx.stop(); break;
                    case "start": host.pbx.start(); break;
                    case "ring": host.pbx.ring(a[0], a[1], "", a.length > 2 ? a[2] : "", ""); break;
                    case "hangup": host.pbx.hangUpFarEnd(a[0], a[1]); break;
                    case "chat": host.pbx.chat(a[0], a[1], a[2]); break;
                    case "typing": host.pbx.typing(a[0], a[1], a.length > 2 ? a[2] : ""); break;
                    default: throw new IllegalArgumentException("unknown pbx action");
                }
                // Every pbx action is followed by a settle before the screen is printed.
                host.settle(500);
                break;
            }
            case "choose": host.choose(rest); break;
            case "phone": host.phoneState(w[1].toUpperCase()); break;
            case "open": host.open(w[1]); break;
            case "exempt": host.exemptFromBatteryOptimisation(); break;
            // Does nothing itself, since run prints the screen after every line anyway.
            case "screen": break;
            default: throw new IllegalArgumentException("unknown action");
        }
    }

    private void show(String after) throws Exception {
        System.out.println("== after: " + after);
        System.out.print(host.screen());
        String dir = System.getProperty("screens.dir");
        if (dir != null && "NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // For example the fourth shot of the main screen is written as
            // 03-SoftPhoneActivity.png.
            File f = new File(dir, String.format("%02d-%s.png", shot++, host.top().getClass().getSimpleName()));
            host.png(f);
            System.out.println("  png: " + f);
        }
    }
}
