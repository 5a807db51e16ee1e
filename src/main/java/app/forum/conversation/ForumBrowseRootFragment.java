/*
 * Hosts a child fragment container that shows the forum browsing list for one module. The module
 * id arrives as the "ModuleId" argument, is read in onCreateView and is handed to a new
 * ForumBrowseFragment under the same key. onActivityCreated then adds that child through a
 * deferred runnable. onResume registers a FragmentCallback with the hosting MainActivity.
 */
package app.forum.conversation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import callback.FragmentCallback;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.foooot.en.direct.R;
import util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	/**
	 * Set in onCreateView, which runs before onActivityCreated, so the posted runnable always sees
	 * the value read from the arguments.
	 */
	private long moduleId;
    private ApplicationContext appContext;
	

    public ForumBrowseRootFragment(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		try
		{
			// A zero delay still defers the child transaction until after the current lifecycle
			// callback has returned.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The runnable can run after the fragment has been detached, and
					// getChildFragmentManager would then fail.
					if (!isAdded())
						return;
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					// A child with this tag already exists when the child fragment manager has
					// restored it after recreation, so a second copy is never added.
					if (fragment == null)
					{
						fragment= new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();		 
						transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			},0);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		appContext = (ApplicationContext)getActivity().getApplicationContext();

	}

    @Override
    public void onResume() {
        super.onResume();
		try
		{
			setMenuVisibility(true);
			MainActivity activity = (MainActivity) getActivity();
			// The cast throws if the host is not a MainActivity; the catch below only logs that
			// exception.
			activity.setFragmentCallback(new FragmentCallback(activity, this));
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		moduleId = getArguments().getLong("ModuleId");
		
		View v = inflater.inflate(R.layout.forum_browse_root, container, false);

        return v;
    }

}
