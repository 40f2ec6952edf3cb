// Stand-in for the support library's android.support.v4.app.FragmentActivity: an Activity that
// holds support fragments, forwards its lifecycle to them and builds the <fragment> tags of its
// layouts.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.moveTo(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.moveTo(Fragment.ACTIVITY_CREATED);
        mFragments.executePendingTransactions();
        mFragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.executePendingTransactions();
        mFragments.moveTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.moveTo(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.moveTo(Fragment.INITIALIZING);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.name, android.R.attr.id, android.R.attr.tag});
        String className = attrs.getAttributeValue(null, "class");
        if (className == null) {
            className = a.getString(0);
        }
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();

        Fragment fragment;
        try {
            // Each inflated fragment tag makes a new instance here. The support library first
            // reuses an already added fragment with the same id or tag, and throws
            // IllegalArgumentException when the tag has no id, no tag and no parent id.
            fragment = (Fragment) Class.forName(className, true, getClassLoader()).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment " + className, e);
        }
        fragment.mFromLayout = true;
        fragment.mFragmentId = id;
        fragment.mTag = tag;
        fragment.mContainer = (ViewGroup) parent;
        fragment.mContainerId = parent != null ? parent.getId() : 0;
        mFragments.addFragment(fragment);
        if (fragment.mState < Fragment.CREATED) {
            mFragments.moveFragment(fragment, Fragment.CREATED);
        }
        if (fragment.mView == null) {
            fragment.performCreateView(fragment.mContainer);
        }
        if (fragment.mView == null) {
            throw new IllegalStateException("Fragment " + className + " did not create a view.");
        }
        return fragment.mView;
    }
}
