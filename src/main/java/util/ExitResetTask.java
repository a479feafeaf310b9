package util;

/** Disarms the "back twice to exit" once its second has passed. */
public class ExitResetTask implements Runnable {
    @Override
    public void run() {
        Prefs.backPressed = false;
    }
}
