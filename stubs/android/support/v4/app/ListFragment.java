// Stand-in for the support library's android.support.v4.app.ListFragment: a fragment whose view
// is a ListView showing its list adapter, with item clicks passed to onListItemClick.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListAdapter mAdapter;
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a bare ListView, whereas the support library's ListFragment wraps its list in a
        // layout with a progress indicator and an empty-text view.
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view instanceof ListView ? (ListView) view : (ListView) view.findViewById(android.R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListView getListView() {
        if (mList == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        return mList;
    }
}
