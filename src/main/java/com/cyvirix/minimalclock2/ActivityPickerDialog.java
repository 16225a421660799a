/*
 * Shows a dialog that lists the given entries, each row with an icon, a label and a
 * version/update-date line. Tapping a row hands that entry's package name to the caller's callback
 * and closes the dialog, while the cancel button only closes it. The adapter built in the
 * constructor is kept so the click handler can map a tapped position back to its entry.
 */
package com.cyvirix.minimalclock2;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActivityPickerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayAdapter<ActivityHolder> adapter;
	private ActivityPickerCallback callback;
	
	public ActivityPickerDialog(Context context, ActivityPickerCallback callback, List<ActivityHolder> list) {
		super(context);
		
		this.callback = callback;
		
		// The no-title feature has to be requested before setContentView, since Android rejects
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_picker);		
		
		ListView lv = (ListView) findViewById(R.id.list);
		adapter = new ActivityAdapter(getContext(), list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		
		Button b = (Button) findViewById(R.id.cancel);
		// onClick matches on this tag, so changing it here means changing the check there too.
		b.setTag("cancel");
		b.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	
		Object tag = v.getTag();
		if ("cancel".equals(tag)) {
			dismiss();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position indexes the adapter built from the constructor's list, so the entry is the one
		// shown in the tapped row.
		ActivityHolder activityHolder = adapter.getItem(position);
		callback.onActivityPicked(activityHolder.getPackageName());
		dismiss();
	}
	
	private class ActivityAdapter extends ArrayAdapter<ActivityHolder> {
		public ActivityAdapter(Context context, List<ActivityHolder> list) {
			// A resource id of 0 is passed because getView inflates its own row layout instead of
			// using ArrayAdapter's default one.
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.activity_holder, null);
			ActivityHolder activityHolder = getItem(position);

			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageDrawable(activityHolder.getIcon());
			
			TextView label = (TextView) view.findViewById(R.id.label);
			label.setText(activityHolder.getLabel());
			
			TextView details = (TextView) view.findViewById(R.id.details);
			StringBuilder sb = new StringBuilder();
			// Details read as the version alone, or as the version, a bar and the update day as
			// day.month.year when an update date is known.
			sb.append(activityHolder.getVersion());
			Date updated = activityHolder.getUpdated();
			if (updated != null) {
				sb.append(" | ");
				sb.append(new SimpleDateFormat("dd.MM.yyyy").format(updated));
			}
			details.setText(sb.toString());
			
			return view;
		}
	}
	
	public interface ActivityPickerCallback {
		
		void onActivityPicked(String packageName);
	}
}
