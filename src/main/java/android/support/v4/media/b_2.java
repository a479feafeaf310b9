package android.support.v4.media;

/** Outlined helper: starts a StringBuilder. */
public class b_2 {
    public static StringBuilder b(String s) {
        return new StringBuilder(s);
    }
}
