/*
 * Shows channels or on-demand videos ten to a page, filtered by category, under a bar of category
 * buttons. setItems copies the items in and rebuilds the bar. resetList and loadCategory choose
 * the shown items, showPrevious and showNext move the page, and showPage fills the shared
 * ChannelAdapter from that slice. Redraws go through message 1 on a main-looper handler, while
 * clicks and keys send messages to Spark.handler. adapter and handler are static, so each new
 * controller replaces its predecessor's.
 */
package ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.centraltv.p2.android.R;

import org.welbenix.android.BundleKeys;
import org.welbenix.android.Constants;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import view.adapter.ChannelAdapter;

/** The list of channels or videos: a category of them, a page at a time. */
public class LiveController {
    public static final int PAGE_SIZE = 10;
    public static Constants.ListMode listMode = Constants.ListMode.DEFAULT;
    public static boolean focusable = true;
    public static BaseAdapter adapter;
    /** 1: shows the current page. */
    public static Handler handler;

    public final ListView listView;
    /** Shows which page is on. */
    public final TextView pager;
    /** The categories of the list, and one for all of them. */
    final LinearLayout categoryBar;
    /** Whether the list holds on-demand videos rather than live channels. */
    public boolean vod;
    List<ChannelBean> all = new ArrayList<>(), shown = new ArrayList<>();
    int page;

    public LiveController(ListView listView, TextView pager, LinearLayout categoryBar) {
        this.listView = listView;
        this.pager = pager;
        this.categoryBar = categoryBar;
        ChannelAdapter channelAdapter = new ChannelAdapter(listView.getContext());
        adapter = channelAdapter;
        listView.setAdapter(channelAdapter);
        // The position is within the adapter's current page, so the item played is the one on
        // screen, not the nth of the whole list.
        listView.setOnItemClickListener((parent, view, position, id) -> play(channelAdapter.items.get(position), vod));
        listView.setOnKeyListener((view, keyCode, event) -> {
            int what = keyCode == KeyEvent.KEYCODE_PAGE_UP ? 120 : keyCode == KeyEvent.KEYCODE_PAGE_DOWN ? 121
                    : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? (vod ? 105 : 111) : 0;
            // The key is consumed on both press and release so the list does not also act on it,
            // but the message goes out only once, on the press.
            if (what != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                Spark.handler.sendEmptyMessage(what);
            }
            return what != 0;
        });
        // Bound to the main looper so showPage, which touches views, runs on the UI thread
        // whichever thread posts message 1.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    showPage();
                }
            }
        };
    }

    /** Lists these items, all categories. */
    public void setItems(List<ChannelBean> items, boolean vod) {
        this.vod = vod;
        // A copy, so later changes to the caller's list do not change what is listed.
        all = new ArrayList<>(items);
        resetList();
        categoryBar.removeAllViews();
        addCategory(-1, categoryBar.getContext().getString(R.string.category_all));
        if (Spark.channelLoader != null) {
            // The categories come from channelLoader's map for the matching kind, after the "all"
            // button; with no loader the bar holds only "all".
            for (Map.Entry<Integer, String> category : (vod ? Spark.channelLoader.vodCategories : Spark.channelLoader.categories).entrySet()) {
                addCategory(category.getKey(), category.getValue());
            }
        }
    }

    /** A button that shows the category (130, 131), or all of them (-1). */
    void addCategory(int category, String name) {
        Button button = new Button(categoryBar.getContext());
        button.setText(name);
        button.setOnClickListener(v -> {
            if (category >= 0) {
                Spark.handler.obtainMessage(vod ? 131 : 130, category, 0).sendToTarget();
            } else if (vod) {
                resetList();
            } else {
                Spark.handler.sendEmptyMessage(22);
            }
        });
        categoryBar.addView(button);
    }

    public void resetList() {
        shown = all;
        page = 0;
        handler.sendEmptyMessage(1);
    }

    /** Keeps the items of one category and goes to its first page. */
    public void loadCategory(int category) {
        // Sets shown and page without posting message 1; the screen changes to the new category
        // when message 1 next runs.
        shown = new ArrayList<>();
        for (ChannelBean item : all) {
            if (item.getCategory() == category) {
                shown.add(item);
            }
        }
        page = 0;
    }

    public void selectCategory(int category) {
        Spark.handler.obtainMessage(141, category, 0).sendToTarget();
    }

    public void showPrevious() {
        if (page > 0) {
            page--;
        }
        handler.sendEmptyMessage(1);
    }

    public void showNext() {
        // With 25 items shown, page 1 moves to 2 since 20 < 25, but page 2 stays, since 30 is not
        // below 25.
        if ((page + 1) * PAGE_SIZE < shown.size()) {
            page++;
        }
        handler.sendEmptyMessage(1);
    }

    void showPage() {
        List<ChannelBean> items = ((ChannelAdapter) adapter).items;
        items.clear();
        // Both bounds are clamped to the list size; for 25 items, page 2 shows items 20 to 24.
        items.addAll(shown.subList(Math.min(page * PAGE_SIZE, shown.size()), Math.min((page + 1) * PAGE_SIZE, shown.size())));
        adapter.notifyDataSetChanged();
        // Rounds up and counts at least one page, so 25 items read "3/3" on the last page and an
        // empty list reads "1/1".
        int pages = Math.max(1, (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        pager.setText((page + 1) + "/" + pages);
    }

    /** Plays a channel (80) or a video (85). */
    public void play(ChannelBean item, boolean video) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BundleKeys.CHANNEL, item);
        Message message = Spark.handler.obtainMessage(video ? 85 : 80);
        message.setData(bundle);
        message.sendToTarget();
    }
}
