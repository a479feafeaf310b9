package ui;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

/** A fragment that the remote's keys reach through {@link #onKey}. */
public class BaseFragment extends Fragment {
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
