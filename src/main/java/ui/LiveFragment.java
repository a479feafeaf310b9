/*
 * Builds the list tab in code and hands its views to a new LiveController, which it stores on the
 * Spark activity. Its other methods reach that controller through the activity. onCreateView must
 * have run before showChannelList, which needs listPanel and the controller's handler.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

/** The live and on-demand tabs: the list that {@link LiveController} drives. */
public class LiveFragment extends BaseFragment {
    public View listPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout categories = new LinearLayout(getActivity());
        TextView page = new TextView(getActivity());
        ListView list = new ListView(getActivity());
        layout.addView(categories);
        layout.addView(page);
        // Height 0 with weight 1 lets the list take whatever height the category bar and page
        // label leave.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ((Spark) getActivity()).liveController = new LiveController(list, page, categories);
        listPanel = layout;
        return layout;
    }

    public void showChannelList() {
        listPanel.setVisibility(View.VISIBLE);
        // Redraws the current page as the panel appears, then posts message 107 to Spark.handler.
        LiveController.handler.sendEmptyMessage(1);
        Spark.handler.sendEmptyMessage(107);
    }

    public void selectCategory(int category) {
        ((Spark) getActivity()).liveController.selectCategory(category);
    }

    /** Plays the channel, as choosing it in the list does. */
    public void selectChannel(ChannelBean channel) {
        ((Spark) getActivity()).liveController.play(channel, false);
    }
}
