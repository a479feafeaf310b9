package org.welbenix.android;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * The app's start (README): Spark in Robolectric against the server stand-in. It runs the steps of
 * -Dsteps, separated by ';' (type ID TEXT, click ID, choose TEXT, item N of the list, key NAME, wait SECONDS, show), then prints the screen.
 */
public class Start extends SparkTestBase {
    @Test
    public void run() throws InterruptedException {
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            switch (words[0]) {
                case "type":
                    type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    click(words[1]);
                    break;
                case "choose":
                    choose(step.trim().substring(7));
                    break;
                case "item":
                    spark.liveController.listView.performItemClick(null, Integer.parseInt(words[1]), 0);
                    idle();
                    break;
                case "key":
                    key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
                    break;
                case "wait":
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                    waitUntil(() -> System.currentTimeMillis() >= end);
                    break;
                case "show":
                    System.out.println("---- screen\n" + screen());
                    break;
                default:
            }
        }
        System.out.println("---- screen\n" + screen());
    }
}
