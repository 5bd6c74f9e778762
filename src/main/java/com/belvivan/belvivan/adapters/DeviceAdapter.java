/*
 * Lists DeviceModal entries with type, name, Android version, device id, app version and phone
 * number per row, plus a delete button. getView reuses rows through a ViewHolder tag and looks up
 * the current device's id through Util.getDeviceId on each bind.
 */
package com.belvivan.belvivan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.modal.DeviceModal;
import com.belvivan.belvivan.util.Util;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

	Context context;
	List<DeviceModal> deviceItems;

	public DeviceAdapter(Context context, List<DeviceModal> items) {
		this.context = context;
		this.deviceItems = items;
	}

	@Override
	public int getCount() {
		return deviceItems.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the first index of an item equal to the one at position, so equal entries share
		// the lower index.
		return deviceItems.indexOf(getItem(position));
	}

	/* private view holder class */
	private class ViewHolder {
		TextView deviceType;
		TextView deviceName;
		TextView androidVersion;
		TextView DeviceId;
		TextView appVersion;
		TextView pHnumber;
		Button delete;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// Inflated with no parent, so the list does not supply layout parameters for the row's
			// root.
			convertView = mInflater.inflate(R.layout.device_list_layout, null);
			holder = new ViewHolder();

			holder.deviceType = (TextView) convertView.findViewById(R.id.deviceType);
			holder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
			holder.androidVersion = (TextView) convertView.findViewById(R.id.androidVersion);
			holder.DeviceId = (TextView) convertView.findViewById(R.id.DeviceId);
			holder.appVersion = (TextView) convertView.findViewById(R.id.appVersion);
			holder.pHnumber = (TextView) convertView.findViewById(R.id.pHnumber);
			holder.delete = (Button) convertView.findViewById(R.id.delete);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// getItem returns Object, so this cast needs deviceItems to hold only DeviceModal.
		DeviceModal rowItem = (DeviceModal) getItem(position);
		// Fetched once per row bind and compared with the row's device id; Util.getDeviceId must
		// not return null, since equals is called on its result.
		String DeviceId = Util.getDeviceId(context);
		if (deviceItems.size() == 1 || DeviceId.equals(rowItem.getDeviceId()))
			holder.delete.setVisibility(View.GONE);
		else
			holder.delete.setVisibility(View.GONE);

		holder.deviceType.setText(rowItem.getDeviceType());
		holder.deviceName.setText(rowItem.getDeviceName());
		holder.androidVersion.setText(rowItem.getAndroidVersion());
		holder.DeviceId.setText(rowItem.getDeviceId());
		holder.appVersion.setText(rowItem.getAppVersion());
		holder.pHnumber.setText(rowItem.getPhonenumber());

		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		return convertView;
	}
}
