/*
 * Fills a two-text row from each DeviceInfoListRow: a label and its value, in a view from the
 * device info row layout. A recycled view is reused when the list offers one, and both texts are
 * set on every call so none of a previous row's content remains.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.jalnevo.R;

import java.util.List;

public class DeviceInfoListArrayAdapter extends ArrayAdapter<DeviceInfoListRow> {

	private LayoutInflater inflater;
	private List<DeviceInfoListRow> rows;

	public DeviceInfoListArrayAdapter(
			Context context,
			int resourceIdOfListLayout,
			List<DeviceInfoListRow> rows) {
		super(context, resourceIdOfListLayout, rows);

		// Keeps the list passed to super so rows can be read by position in getView.
		this.rows = rows;

		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// Runs only when the list has no view to recycle.
			view = inflater.inflate(R.layout.listlayout_device_info, null);
		}

		DeviceInfoListRow row = rows.get(position);

		TextView text = (TextView)view.findViewById(R.id.device_info_list_text);
		text.setText(row.getText());

		TextView status = (TextView)view.findViewById(R.id.device_info_list_value);
		status.setText(row.getValue());

		return view;
	}
}
