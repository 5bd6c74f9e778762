package com.belvivan.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A button that opens the device's contact picker for a phone number. The result arrives
 * through the life cycle of the BTForm holding the button.
 */
public class PhoneNumberPicker extends Button {

	public interface PickingListener {
		public void beforePicking();

		public void afterPhonePicked();
	}

	private static final int PICK_PHONE_REQUEST = 97;

	private PickingListener listener;
	private String contactName = "";
	private String phoneNumber = "";

	public PhoneNumberPicker(Context context) {
		this(context, null);
	}

	public PhoneNumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhoneNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A View cannot be the listener itself: its protected onConfigurationChanged clashes.
		if (context instanceof BTForm) {
			((BTForm) context).registerLifeCycleListener(new IActivityLifeCycleListener() {
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					if (requestCode == PICK_PHONE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
						phonePicked(data);
					}
				}
			});
		}
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Open();
			}
		});
	}

	public void setPickingListener(PickingListener listener) {
		this.listener = listener;
	}

	/**
	 * The name of the picked contact, or "" before any pick.
	 */
	public String ContactName() {
		return contactName;
	}

	/**
	 * The picked phone number as stored in the contact, or "" before any pick.
	 */
	public String PhoneNumber() {
		return phoneNumber;
	}

	public void Open() {
		if (listener != null) {
			listener.beforePicking();
		}
		Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
		((Activity) getContext()).startActivityForResult(intent, PICK_PHONE_REQUEST);
	}

	private void phonePicked(Intent data) {
		Cursor cursor = getContext().getContentResolver().query(data.getData(),
				new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(0);
				phoneNumber = cursor.getString(1);
				if (listener != null) {
					listener.afterPhonePicked();
				}
			}
		} finally {
			cursor.close();
		}
	}
}
