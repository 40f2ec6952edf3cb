// Stand-in for the support library's android.support.v4.app.DialogFragment: a fragment that,
// when shown with show(), puts its view in a Dialog of its own instead of a container.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment {
    private boolean mShowsDialog;
    private Dialog mDialog;
    private int mTheme = 0;

    public void show(FragmentManager manager, String tag) {
        // Only show() sets this flag here. The support library's DialogFragment shows a dialog for
        // any fragment added without a container id, even when show() is not used.
        mShowsDialog = true;
        manager.beginTransaction().add(this, tag).commit();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public int getTheme() {
        return mTheme;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme());
    }

    @Override
    void performCreateView(ViewGroup container) {
        if (!mShowsDialog) {
            super.performCreateView(container);
            return;
        }
        mDialog = onCreateDialog(null);
        super.performCreateView(null);
        if (mView != null) {
            mDialog.setContentView(mView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
