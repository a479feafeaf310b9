package player;

/**
 * Told by the player when it renders: the first frame, the picture's size, a seek.
 */
public interface PlaybackListener {
    void onStart();

    void onProgress(int first, int second, int third, float factor);

    void onSeek(int from, int to);
}
