// Stand-in for the support library's android.support.v4.app.FragmentTransaction: a batch of
// fragment adds, replaces and removes that its FragmentManager runs after commit().
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentTransaction {
    public static final int TRANSIT_NONE = 0;
    public static final int TRANSIT_FRAGMENT_OPEN = 1 | 0x1000;
    private final FragmentManager mManager;
    private final ArrayList<Object[]> mOps = new ArrayList<Object[]>();
    private int mTransition = TRANSIT_NONE;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        fragment.mContainerId = containerViewId;
        fragment.mFragmentId = containerViewId;
        fragment.mTag = tag;
        mOps.add(new Object[]{"add", fragment});
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    /** Adds a fragment whose view goes straight into the given container (used by pager adapters). */
    FragmentTransaction add(ViewGroup container, Fragment fragment) {
        fragment.mContainer = container;
        return add(container.getId(), fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mOps.add(new Object[]{"clear", containerViewId});
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Object[]{"remove", fragment});
        return this;
    }

    public FragmentTransaction setTransition(int transit) {
        // The transition is only stored, and no animation runs in this stub.
        mTransition = transit;
        return this;
    }

    public int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.enqueue(this);
        // Returns the transition flag here. The support library's commit returns the back-stack
        // entry id, or a negative number when the transaction was not added to the back stack.
        return mTransition;
    }

    void run() {
        for (Object[] op : mOps) {
            if (op[0].equals("add")) {
                mManager.addFragment((Fragment) op[1]);
            } else if (op[0].equals("remove")) {
                mManager.removeFragment((Fragment) op[1]);
            } else {
                int containerId = (Integer) op[1];
                for (Fragment f : new ArrayList<Fragment>(mManager.mAdded)) {
                    if (f.mContainerId == containerId) {
                        mManager.removeFragment(f);
                    }
                }
            }
        }
    }
}
