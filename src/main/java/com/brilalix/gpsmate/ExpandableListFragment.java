/*
 * Builds a plain ExpandableListView as the fragment's whole view and binds it lazily. ensureList
 * takes the list from getView(), either the root itself or a child with id android.R.id.list. It
 * then attaches the item and child click listeners, applies any stored adapter and posts a focus
 * request. setListAdapter keeps the adapter in a field, so an adapter set before the view exists
 * is applied later. onDestroyView cancels the pending focus request and drops listView, so the
 * next view is bound afresh.
 */
package com.brilalix.gpsmate;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * A support Fragment that shows an ExpandableListView, the fragment counterpart of
 * ExpandableListActivity. The view must hold an ExpandableListView with the id android.R.id.list.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	private final Handler handler = new Handler();
	private final Runnable requestFocus = new FocusRunnable(this);
	private final ExpandableListItemClickListener onClickListener = new ExpandableListItemClickListener(this);

	ExpandableListView listView;
	private ExpandableListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExpandableListView list = new ExpandableListView(getActivity());
		// This is the id ensureList looks up when the root is not the list itself.
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding right after the view exists means listeners and any earlier adapter are in place
		// before the list is shown.
		ensureList();
	}

	@Override
	public void onDestroyView() {
		// Removed so the posted focus request cannot run after the view is gone.
		handler.removeCallbacks(requestFocus);
		// Cleared so that ensureList binds the next created view instead of keeping the destroyed
		// one.
		listView = null;
		super.onDestroyView();
	}

	/**
	 * Called when an item of the list that is not a group or child row (a header or footer) is
	 * clicked.
	 */
	public void handleItemClick(ListView l, View v, int position, long id) {
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning false leaves child clicks unhandled unless a subclass overrides this.
		return false;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		// Stored even without a list; ensureList applies it once the view is bound.
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	public ExpandableListView getExpandableListView() {
		// Throws IllegalStateException if no view has been created yet.
		ensureList();
		return listView;
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		return adapter;
	}

	private void ensureList() {
		if (listView != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		if (root instanceof ExpandableListView) {
			listView = (ExpandableListView) root;
		} else {
			listView = (ExpandableListView) root.findViewById(android.R.id.list);
			if (listView == null) {
				throw new RuntimeException("Your content must have a ExpandableListView whose id attribute is 'android.R.id.list'");
			}
		}
		listView.setOnItemClickListener(onClickListener);
		listView.setOnChildClickListener(this);
		if (adapter != null) {
			listView.setAdapter(adapter);
		}
		// Runs later on the handler; onDestroyView removes it if it is still pending.
		handler.post(requestFocus);
	}
}
