/*
 * Builds the crew-preference part of an order form. setup reads crew groups and crew services from
 * CrewCache. setupControlsChangeListeners then turns each group into a tab and each service into a
 * switch inside the inflated layout. Every tab change or switch toggle calls Order.notifyChange,
 * so the order can react to the new choice. getCurrentCrewGroupId and getActiveRequirementIds read
 * the choices back from those widgets. setup should run before setupControlsChangeListeners;
 * otherwise the group map is still the empty one made by the constructor, and no switches are
 * added.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.CrewCache;

public class OrderedCrewInfo implements OrderPart {

	private Context mContext;
	private Order mOrder;
	private TabHost mTabHost;
	private boolean mGroupsAdded = false;
	private boolean mServicesAdded = false;
	private int mServicesCount = 0;
	/**
	 * Maps a group id to its tab title. Each id's toString becomes the tab tag, which
	 * getCurrentCrewGroupId maps back to the id.
	 */
	private Map<Integer, String> mCrewGroups;
	private LinearLayout mRequirements;
	/**
	 * Maps a service id to its switch label; it stays null until setup runs.
	 */
	private Map<Integer, String> mCrewData;
	
	@SuppressLint("UseSparseArrays")
	public OrderedCrewInfo(Context context, Order order){
		mContext = context;
		mOrder = order;
		mCrewGroups = new HashMap<Integer, String>();
	}

	@Override
	public String getTitle() {
		return mContext.getString(R.string.crewInfoTitle);
	}

	@Override
	public boolean supportsStringInfo() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_crew_info;
	}

	@Override
	public void setupControlsChangeListeners(final View parentView) {
		// All widget work is posted to the activity's UI thread. If the context is not an
		// Activity, no tabs or switches are built.
		if (mCrewGroups != null && mContext instanceof Activity){
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mTabHost = (TabHost)parentView.findViewById(android.R.id.tabhost);
					mTabHost.setup();

					for (Map.Entry<Integer, String> crewGroup : mCrewGroups.entrySet()) {
						View tabView = View.inflate(mContext, R.layout.tab, null);
						((TextView)tabView.findViewById(R.id.tabTitle)).setText(crewGroup.getValue());
						// The tag string ties a tab to its group: for key 3 the tag is "3".
						TabHost.TabSpec tabSpec = mTabHost.newTabSpec(crewGroup.getKey().toString()).setIndicator(tabView).setContent(new EmptyTabFactory(crewGroup.getKey().toString()));
						mTabHost.addTab(tabSpec);					
					}
					
					mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
						
						@Override
						public void onTabChanged(String tabId) {
							mOrder.notifyChange();						
						}
					});
				}
			});

			if (mCrewData != null && mContext instanceof Activity){
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addRequirements(parentView, mCrewData);
						mServicesAdded = true;
						mServicesCount = mCrewData.size();
					}
				});
			}
				
		}
	}
	
	private void addRequirements(View parentView, Map<Integer, String> crewData){
		mRequirements = (LinearLayout)parentView.findViewById(R.id.crewProperties);
		
		for (Map.Entry<Integer, String> propertyInfo : crewData.entrySet()){
			Switch property = new Switch(mContext);
			property.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mOrder.notifyChange();						
				}
			});
			property.setText(propertyInfo.getValue());
			property.setPadding(0, 8, 0, 8);
			mRequirements.addView(property);
			// The tag keeps the service id so getActiveRequirementIds can read it back from a
			// checked switch.
			property.setTag(propertyInfo.getKey());
		}
	}
	
	/**
	 * Compares each group key's string form with the current tab tag. Returns null when none
	 * matches, for example when there are no groups.
	 */
	public Integer getCurrentCrewGroupId(){
		for (Integer key : mCrewGroups.keySet()){
			if (key.toString().equals(mTabHost.getCurrentTabTag())){
				return key;
			}
		}
		
		return null;
	}
	
	public List<Integer> getActiveRequirementIds(){
		List<Integer> result = new ArrayList<Integer>();
		if (mRequirements != null){
			for (int i = 0; i < mRequirements.getChildCount(); i++){
				// A child that is not a Switch fails the cast and is skipped by the empty catch.
				try{
					Switch property = (Switch)mRequirements.getChildAt(i);
					if (property.isChecked()){
						result.add((Integer)property.getTag());
					}
				}
				catch (Exception e){
				}
			}
		}
		
		return result;
	}
	
	// Tabs only switch the crew group, so their content is an empty view.
	private class EmptyTabFactory implements TabHost.TabContentFactory {

		/**
		 * This stored tag is put on the created view; the tag passed to createTabContent is not
		 * used.
		 */
		private String mTag;

		@Override
		public View createTabContent(String tag) {

			View newView = new View(mContext);
			newView.setTag(mTag);
			return newView;
		}
		public EmptyTabFactory(String tag){
			mTag = tag;
		}
	}

	@Override
	public void refreshControls() {
	}
	
	
	@Override
	public boolean isVisible() {
		// True only after setup has run, and only when there is at least one crew group or one
		// service.
		return mGroupsAdded && mServicesAdded && (mCrewGroups.size() != 0 || mServicesCount != 0);
	}

	public void setup(){
        mCrewGroups = CrewCache.instance(mContext).getCrewGroups();	
        
		mGroupsAdded = true;
        
		mCrewData = CrewCache.instance(mContext).getCrewServices();
        
        mServicesAdded = true;
        mServicesCount = mCrewData.size();		
	}
}
