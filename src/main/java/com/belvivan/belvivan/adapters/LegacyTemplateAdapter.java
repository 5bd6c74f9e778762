/*
 * Shows saved message templates, one row with the text, its character count, a reuse button and a
 * delete button, and routes taps to the hosting Messaging screen. Click listeners are attached
 * once, when a row is inflated, and read the holder at tap time, so binding a recycled row only
 * has to refresh the holder's id and text.
 */
package com.belvivan.belvivan.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.Messaging;
import com.belvivan.belvivan.data.Template;

import java.util.ArrayList;

public class LegacyTemplateAdapter extends ArrayAdapter<Template> {
	private final Messaging context;
	private final ArrayList<Template> itemsList;

	public LegacyTemplateAdapter(Messaging context, CoreService service,
			ArrayList<Template> itemsList) {
		super(context, R.layout.template_row, itemsList);
		this.context = context;
		this.itemsList = itemsList;
	}

	private static class ViewHolder {
		private Button select;
		private Button delete;
		private TextView count;
		private TextView message;

		/**
		 * Id of the template the row currently shows; rewritten on each bind and read by the
		 * delete and text handlers.
		 */
		private long id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		final Template t = itemsList.get(position);
		final long id = t.getId();

		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.template_row, parent, false);
			holder = new ViewHolder();
			holder.count = (TextView) view.findViewById(R.id.count);
			holder.delete = (Button) view.findViewById(R.id.delete);
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					context.confirmDelete(holder.id);
				}
			});

			holder.select = (Button) view.findViewById(R.id.reuse);
			holder.select.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Reads the text on screen at tap time rather than a captured Template, so it
					// follows recycling.
					context.reUseTemplate(holder.message.getText().toString());
				}
			});

			holder.message = (TextView) view.findViewById(R.id.text);
			holder.message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					context.templateTextClicked(holder.message.getText()
							.toString(), holder.id, null);
				}
			});

			view.setTag(holder);

		} else
			holder = (ViewHolder) view.getTag();

		holder.id = id;
		holder.message.setText(t.getMessage());
		// Shows the message length in chars, for example 8 for "Hi there"; t.getMessage() must not
		// be null.
		holder.count.setText(String.valueOf(t.getMessage().length()));

		return view;
	}
}
