/*
 * Base for the app's content fragments, built on the ProgressFragment library. Once the host
 * activity exists it installs the layout in mContentViewRes and then calls updateContent, which
 * subclasses override to fill that layout. Whether content or the progress indicator shows follows
 * mHasProgress. The empty text and the progress_bar_container overlay are found by id in the
 * installed layout, so a layout without those ids makes those calls do nothing.
 */
package com.solrero.orphek.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.solrero.orphek.R;

public class BaseFragment extends ProgressFragment {

	private static final String TAG = "BaseFragment";

	/**
	 * Read by updateContent: true keeps the content hidden behind the library's progress
	 * indicator.
	 */
	protected boolean mHasProgress = false;

	/**
	 * Subclasses replace these in onCreate, before onActivityCreated reads mContentViewRes to
	 * install the layout.
	 */
	protected int mContentViewRes = R.layout.fragment_base;
	protected int mEmptyTextContentRes = R.string.empty_content;

	private RelativeLayout mLoadingContent;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setContentView must run before updateContent so that overrides can find views in the
		// installed layout.
		setContentView(mContentViewRes);
		updateContent();
	}

	public void updateContent() {
		setContentShown(!mHasProgress);
	}


	@Override
	public void setContentEmpty(boolean isEmpty) {
		// Before the view exists, or when the layout has no txt_empty, the call does nothing. The
		// library's own empty handling is replaced, not called.
		if (getView() != null) {
			TextView txtEmpty = (TextView) getView().findViewById(R.id.txt_empty);
			if (txtEmpty != null) {
				txtEmpty.setText(mEmptyTextContentRes);
				txtEmpty.setVisibility((isEmpty) ? View.VISIBLE : View.GONE);
			}
		}
	}


	public void showLoadingContent() {
        if (getView().findViewById(R.id.progress_bar_container) != null) {
            // The change is posted to the UI thread so loaders on other threads can call this. The
            // view is looked up again inside the runnable because it may be gone by the time it
            // runs.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    View view = getView();
                    if (view != null) {
                        mLoadingContent = (RelativeLayout) view.findViewById(R.id.progress_bar_container);
                        mLoadingContent.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void hideLoadingContent() {
        if (getView().findViewById(R.id.progress_bar_container) != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    View view = getView();
                    if (view != null) {
                        mLoadingContent = (RelativeLayout) view.findViewById(R.id.progress_bar_container);
                        mLoadingContent.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

}
