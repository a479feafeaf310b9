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
        TextView page = new TextView(getActivity());
        ListView list = new ListView(getActivity());
        layout.addView(page);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ((Spark) getActivity()).liveController = new LiveController(list, page);
        listPanel = layout;
        return layout;
    }

    public void showChannelList() {
        listPanel.setVisibility(View.VISIBLE);
        LiveController.handler.sendEmptyMessage(1);
        Spark.handler.sendEmptyMessage(107);
    }

    public void selectCategory(int category) {
        ((Spark) getActivity()).liveController.selectCategory(category);
    }

    /** Shows the channel in the list and plays it. */
    public void selectChannel(ChannelBean channel) {
        LiveController controller = ((Spark) getActivity()).liveController;
        int position = controller.shown.indexOf(channel);
        if (position >= 0) {
            controller.listView.setSelection(position % LiveController.PAGE_SIZE);
        }
        controller.play(channel);
    }
}
