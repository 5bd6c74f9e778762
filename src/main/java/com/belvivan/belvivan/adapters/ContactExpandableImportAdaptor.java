/*
 * Backs an expandable contact-import list: groups is the ordered list of group names and children
 * maps each name to its contacts. Group rows carry a group checkbox and a select-all box, and
 * child rows a contact checkbox. All selection state lives in the hosting ContactImportScreen,
 * which the views query when drawn and update through its add and remove methods when clicked.
 * Tapping a group row expands or collapses it and shows or hides its select-all container, and
 * toggling select-all calls notifyDataSetChanged so child ticks are redrawn from the screen's
 * state.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.ContactImportScreen;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactExpandableImportAdaptor extends BaseExpandableListAdapter {

	private ArrayList<String> groups;       
	/**
	 * Every name in groups needs an entry here; getChildrenCount, getChild and isAllSelected use
	 * the looked-up list without a null check.
	 */
	private HashMap<String, List<Contact>> children;
	private Activity context;

	public ContactExpandableImportAdaptor(Activity context, ArrayList<String> keys, HashMap<String, List<Contact>> chidren) {
		this.context = context;
		this.children = chidren;
		this.groups=keys;
	}

	/**
	 * Merges all groups' contacts into one list; the LinkedHashSet drops a contact that appears in
	 * several groups, keeping its first occurrence in the HashMap's key order, which is
	 * unspecified.
	 */
	public ArrayList<Contact> getChildList() {

		Set<Contact> alchild =new LinkedHashSet<Contact>();

		for(String key : children.keySet()){

			alchild.addAll(children.get(key));

		}

		return new ArrayList<Contact>(alchild);
	}

	/**
	 * The id is an index into groups, as getGroupId returns the position; it is narrowed to int
	 * before the lookup.
	 */
	public List<Contact> getGroupContacts(long id) {
		return children.get(groups.get((int) id));
	}


	public ArrayList<String> getGroupNames() {
		return groups;
	}


	public String getGroupName(int pos) {
		return groups.get(pos);
	}



	/**
	 * Builds a fresh map from each group name to a HashSet copy of its contacts, so duplicates
	 * within one group collapse under Contact's equality and changes to the result leave children
	 * untouched.
	 */
	public HashMap<String, HashSet<Contact>> getContactMap() {
		HashMap<String,HashSet<Contact>> map =new HashMap<String,HashSet<Contact>>();
		for(String key : children.keySet()){
			List<Contact> conts = children.get(key);
			HashSet<Contact> mConts = map.get(key);

			if(mConts==null)
				mConts=new HashSet<Contact>();

			mConts.addAll(conts);
			map.put(key, mConts);
		}

		return map;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groups.get(groupPosition)).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Contact getChild(int groupPosition, int childPosition) {
		return children.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * False because ids are plain positions, which shift when groups or children change.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View view, final ViewGroup parent) {

		final ViewHolder groupHolder;
		String group = getGroup(groupPosition);
		if (view == null) {
			LayoutInflater inf = context.getLayoutInflater();
			view = inf.inflate(R.layout.import_contact_group_layout, parent, false);
			groupHolder = new ViewHolder();
			groupHolder.check = (CheckBox) view.findViewById(R.id.check);
			groupHolder.name = (TextView) view.findViewById(R.id.name);
			groupHolder.number = (TextView) view.findViewById(R.id.number);
			groupHolder.selectAll = (CheckBox)view.findViewById(R.id.selectAll);
			groupHolder.selectContainer = (LinearLayout) view.findViewById(R.id.selectAllContainer);
			view.setTag(groupHolder);
		}
		else {
			groupHolder = (ViewHolder) view.getTag();
			// The recycled checkbox still holds the previous row's listener; removing it first
			// stops the setChecked below from adding or removing that other group's selection.
			groupHolder.check.setOnCheckedChangeListener(null);
		}

		final ViewHolder finalViewHolder=groupHolder;
		
		// Set again on each bind so the handler uses this row's groupPosition; parent is cast to
		// ExpandableListView.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExpandableListView mLV = (ExpandableListView) parent;
				
				if(mLV.isGroupExpanded(groupPosition)) {
					mLV.collapseGroup(groupPosition);
					ViewUtil.hideView(finalViewHolder.selectContainer);
				}
				else {
					ViewUtil.showView(finalViewHolder.selectContainer);
					mLV.expandGroup(groupPosition);
				}
			}
		});
		
		// Both ticks are restored from the screen's state before the new listener is attached, so
		// drawing never triggers a selection change.
		if(context instanceof ContactImportScreen)
			groupHolder.check.setChecked(((ContactImportScreen)context).isGroupSelected(groups.get(groupPosition)));
		groupHolder.selectAll.setChecked(isAllSelected(group));
		
		// Unlike the drawing code above, this listener casts context to ContactImportScreen
		// without a check, so user toggles need that host.
		groupHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					((ContactImportScreen)context).addSelectedGroup(groups.get(groupPosition));
					((ContactImportScreen)context).addSelectedGroupContacts(getGroup(groupPosition),children.get(groups.get(groupPosition)));
				} else {
					((ContactImportScreen)context).removeSelectedGroup(groups.get(groupPosition));
					((ContactImportScreen)context).removeSelectedGroupContacts(getGroup(groupPosition),children.get(groups.get(groupPosition)));
				}
			}
		});
		
		// Flips select-all and adds or removes every contact of the group, then refreshes so child
		// rows redraw their ticks from isSelected.
		groupHolder.selectContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if(groupHolder.selectAll.isChecked()) {
					groupHolder.selectAll.setChecked(false);
					((ContactImportScreen)context).removeSelectedGroupContacts(getGroup(groupPosition),children.get(groups.get(groupPosition)));
				}
				else {
					((ContactImportScreen)context).addSelectedGroupContacts(getGroup(groupPosition),children.get(groups.get(groupPosition)));
					groupHolder.selectAll.setChecked(true);
				}
				ContactExpandableImportAdaptor.this.notifyDataSetChanged();
			}
		});
		
		
		groupHolder.name.setText(group);
		groupHolder.number.setText("");
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

		ViewHolder viewHolder = null;

		final Contact contact = getChild(groupPosition, childPosition);

		if (view == null) {
			LayoutInflater inf = context.getLayoutInflater();
			view = inf.inflate(R.layout.import_contact_layout, parent,false);

			viewHolder = new ViewHolder();
			viewHolder.check = (CheckBox) view.findViewById(R.id.check);
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.number = (TextView) view.findViewById(R.id.number);
			view.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) view.getTag();

		// Child ticks come only from the screen's isSelected; any other host shows every child
		// unticked.
		if(context instanceof ContactImportScreen)
			if(((ContactImportScreen)context).isSelected(getGroup(groupPosition), contact))
				viewHolder.check.setChecked(true);
			else
				viewHolder.check.setChecked(false);
		else
			viewHolder.check.setChecked(false);


		viewHolder.name.setText(contact.getName());
		viewHolder.number.setText(contact.getPhone());

		return view;
	}


	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * True only when every contact of the group is selected; an empty group yields true and any
	 * host other than ContactImportScreen yields false. With contacts A and B where only A is
	 * selected, the loop returns false at B.
	 */
	private boolean isAllSelected(String group) {
		if (!(context instanceof ContactImportScreen))
			return false;
		for (Contact c : children.get(group)) {
			if (!((ContactImportScreen) context).isSelected(group, c))
				return false;
		}
		return true;
	}


	private class ViewHolder {
		private CheckBox check;
		private TextView name;
		private TextView number;
		private CheckBox selectAll;
		private LinearLayout selectContainer;
	}
}
