/*
 * Tracks retry attempts for the channel being retried, through one shared instance. begin sets the
 * channel, and tryNext counts an attempt against its id and posts message 122 to Spark.handler.
 * isExhausted compares the count with Config.maxRetries, and release clears the channel and every
 * count.
 */
package playback;

import org.welbenix.android.Config;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

import java.util.HashMap;
import java.util.Map;

/** Counts the attempts to play a failing channel again. */
public class RetryManager {
    private static final RetryManager instance = new RetryManager();

    public ChannelBean currentChannel;
    /** Attempts made, by channel id. */
    public final Map<String, Integer> attempts = new HashMap<>();

    public static RetryManager getInstance() {
        return instance;
    }

    public void begin(ChannelBean channel) {
        currentChannel = channel;
    }

    public boolean isActive() {
        return currentChannel != null;
    }

    public boolean isExhausted() {
        return count() >= Config.maxRetries;
    }

    /** The next attempt: the channel connects again. */
    public void tryNext() {
        // Needs begin first, since it reads currentChannel's id. With maxRetries 3, the third call
        // brings the count to 3 and isExhausted turns true.
        attempts.put(String.valueOf(currentChannel.getChid()), count() + 1);
        Spark.handler.sendEmptyMessage(122);
    }

    public void release() {
        currentChannel = null;
        attempts.clear();
    }

    int count() {
        Integer n = currentChannel == null ? null : attempts.get(String.valueOf(currentChannel.getChid()));
        return n == null ? 0 : n;
    }
}
