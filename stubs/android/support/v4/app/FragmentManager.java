// Stand-in for the support library's android.support.v4.app.FragmentManager: holds the fragments
// of an activity (or of a parent fragment), runs their transactions and moves them through their
// lifecycle as the host moves through its own.
package android.support.v4.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    final FragmentActivity mHost;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<Fragment>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<FragmentTransaction>();
    int mState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            // Matching on the container id as well lets a layout fragment be found by its parent
            // view's id. The support library's findFragmentById matches the fragment id only.
            if (f.mFragmentId == id || (f.mContainerId == id && id != 0)) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(mAdded.get(i).mTag)) {
                return mAdded.get(i);
            }
        }
        return null;
    }

    /**
     * Reentrant calls are allowed here and simply drain the queue, whereas the support library
     * throws IllegalStateException on recursive entry to executePendingTransactions.
     */
    public boolean executePendingTransactions() {
        boolean didSomething = false;
        while (!mPending.isEmpty()) {
            mPending.remove(0).run();
            didSomething = true;
        }
        return didSomething;
    }

    void enqueue(FragmentTransaction transaction) {
        mPending.add(transaction);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executePendingTransactions();
            }
        });
    }

    void addFragment(Fragment f) {
        f.mFragmentManager = this;
        mAdded.add(f);
        moveFragment(f, mState);
    }

    void removeFragment(Fragment f) {
        mAdded.remove(f);
        moveFragment(f, Fragment.INITIALIZING);
    }

    void moveTo(int state) {
        mState = state;
        for (Fragment f : new ArrayList<Fragment>(mAdded)) {
            moveFragment(f, state);
        }
    }

    private ViewGroup containerFor(Fragment f) {
        if (f.mContainer != null || f.mContainerId == 0) {
            return f.mContainer;
        }
        View found = null;
        if (mParent != null) {
            if (mParent.mView != null) {
                found = mParent.mView.findViewById(f.mContainerId);
            }
        } else {
            found = mHost.findViewById(f.mContainerId);
        }
        if (!(found instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId) + " for fragment " + f);
        }
        return (ViewGroup) found;
    }

    void moveFragment(Fragment f, int target) {
        while (f.mState < target) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mActivity = mHost;
                    f.onAttach((Context) mHost);
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    if (f.mView == null) {
                        f.performCreateView(containerFor(f));
                    }
                    f.onActivityCreated(null);
                    f.onViewStateRestored(null);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    break;
            }
            f.mState++;
            f.onStateChanged();
        }
        while (f.mState > target) {
            f.mState--;
            f.onStateChanged();
            switch (f.mState) {
                case Fragment.STARTED:
                    f.onPause();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStop();
                    break;
                case Fragment.CREATED:
                    f.performDestroyView();
                    break;
                case Fragment.INITIALIZING:
                    f.onDestroy();
                    f.onDetach();
                    f.mActivity = null;
                    break;
            }
        }
    }
}
