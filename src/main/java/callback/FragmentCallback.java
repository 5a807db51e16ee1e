package callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Lets MainActivity's Back pop a section's nested fragments before it leaves. */
public class FragmentCallback {
    private final Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Pops one nested fragment; false when there is none to pop. */
    public boolean onBackPressed() {
        if (!fragment.isAdded())
            return false;
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0)
            return false;
        manager.popBackStack();
        return true;
    }
}
