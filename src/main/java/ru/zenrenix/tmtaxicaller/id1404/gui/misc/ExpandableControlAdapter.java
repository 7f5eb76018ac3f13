/*
 * Builds a column of collapsible groups inside a LinearLayout. For each position the SetupListener
 * supplies three views: a collapsed header, an expanded header and a body, and all three are added
 * to the parent. A GroupView per position shows either the collapsed header alone, or the expanded
 * header plus the body. Clicking the visible header first asks onCustomGroupClick, and the state
 * flips only if that returns false. Each state change calls the matching onSetup methods again, so
 * content can be refreshed before it is shown.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.misc;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.LinearLayout;

import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;

public class ExpandableControlAdapter {

	public interface SetupListener {
		View onGetCollapsedHeader(int position);

		View onGetExpandedHeader(int position);

		View onGetBody(int position);

		void onSetupCollapsedHeader(int position, View collapsedHeader);

		void onSetupExpandedHeader(int position, View expandedHeader);

		void onSetupBody(int position, View body);

		/**
		 * Return true to handle the click yourself and keep the group's current state.
		 */
		boolean onCustomGroupClick(int position);
	}

	private class GroupView {

		private final View mCollapsedHeaderView;
		private final View mExpandedHeaderView;
		private final View mBodyView;
		private final int mPosition;
		private final SetupListener mSetupListener;
		private boolean mIsBodyExpanded;

		/**
		 * Flips the flag, then reapplies visibility and setup for the new state.
		 */
		private void reverseCollapseState() {
			mIsBodyExpanded = !mIsBodyExpanded;
			setupCollapseState();
		}

		private void setupCollapseState() {

			// The listener is attached only to the header that becomes visible, so only that
			// header can toggle the group.
			View.OnClickListener invertCollapseState = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mSetupListener.onCustomGroupClick(mPosition)) {
						reverseCollapseState();
					}
				}
			};

			if (mIsBodyExpanded) {
				// Setup runs before the view is made visible, so the header and body are filled
				// before they appear. A collapsed body is hidden without being set up.
				mSetupListener.onSetupExpandedHeader(mPosition, mExpandedHeaderView);
				ViewUtils.setViewVisible(mExpandedHeaderView, true);
				mExpandedHeaderView.setOnClickListener(invertCollapseState);
				ViewUtils.setViewVisible(mCollapsedHeaderView, false);

				mSetupListener.onSetupBody(mPosition, mBodyView);
				ViewUtils.setViewVisible(mBodyView, true);
			} else {
				ViewUtils.setViewVisible(mBodyView, false);

				mSetupListener.onSetupCollapsedHeader(mPosition, mCollapsedHeaderView);
				ViewUtils.setViewVisible(mCollapsedHeaderView, true);
				mCollapsedHeaderView.setOnClickListener(invertCollapseState);
				ViewUtils.setViewVisible(mExpandedHeaderView, false);
			}
		}

		public GroupView(int position, View collapsedHeaderView, View expandedHeaderView,
				View bodyView, boolean isBodyExpanded, SetupListener setupListener) {

			mPosition = position;
			mSetupListener = setupListener;

			mIsBodyExpanded = isBodyExpanded;

			mCollapsedHeaderView = collapsedHeaderView;
			mExpandedHeaderView = expandedHeaderView;
			mBodyView = bodyView;

			// Runs last because it reads every field. It leaves exactly one header visible right
			// after construction.
			setupCollapseState();
		}

	}

	private final List<GroupView> mGroups = new ArrayList<GroupView>();

	public ExpandableControlAdapter(Context context, LinearLayout parentView, int groupCount,
			boolean initiallyExpanded, SetupListener setupListener) {
		for (int i = 0; i < groupCount; i++) {

			View collapsedHeaderView = setupListener.onGetCollapsedHeader(i);
			View expandedHeaderView = setupListener.onGetExpandedHeader(i);
			View bodyView = setupListener.onGetBody(i);

			// Views are added in the order collapsed header, expanded header, body for each group,
			// so two groups give the parent six children.
			parentView.addView(collapsedHeaderView);
			parentView.addView(expandedHeaderView);
			parentView.addView(bodyView);

			mGroups.add(new GroupView(i, collapsedHeaderView, expandedHeaderView, bodyView,
					initiallyExpanded, setupListener));
		}
	}

	public void reverseCollapseState(int groupIndex) {
		// groupIndex must be from 0 to groupCount-1, otherwise List.get throws
		// IndexOutOfBoundsException.
		mGroups.get(groupIndex).reverseCollapseState();
	}
}
