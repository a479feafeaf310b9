/*
 * Adapts the items list to a ListView, one TextView per entry showing number then name.
 * LiveController fills items in place and then calls notifyDataSetChanged.
 */
package view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.welbenix.android.beans.ChannelBean;

import java.util.ArrayList;
import java.util.List;

/** One line a channel or video: its number and name. */
public class ChannelAdapter extends BaseAdapter {
    public final List<ChannelBean> items = new ArrayList<>();
    private final Context context;

    public ChannelAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChannelBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the channel's chid, not its position.
        return items.get(position).getChid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when it is a TextView, else makes one; number 5 and name "News"
        // give "5  News".
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ChannelBean item = items.get(position);
        view.setText(item.getNumber() + "  " + item.getName());
        view.setTextSize(20);
        view.setPadding(16, 8, 16, 8);
        return view;
    }
}
