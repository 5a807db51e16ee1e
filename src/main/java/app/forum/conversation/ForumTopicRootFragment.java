package app.forum.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import callback.FragmentCallback;
import com.appyet.activity.MainActivity;
import com.foooot.en.direct.R;

/**
 * Holds a topic-list section: its ForumTopicFragment (made with this fragment's arguments) and the
 * forums and topic lists opened from it, in the same two frames as ForumBrowseRootFragment.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.setFragmentCallback(new FragmentCallback(activity, this));
    }
}
