/*
 * Binds each AlbumListRow to a row view built from the album row layout, reusing the recycled view
 * the list passes in when there is one. Every call sets the icon, the text and the click listener
 * again, so nothing left over from a recycled view's earlier row is shown.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevo.R;

import java.util.List;

public class AlbumListArrayAdapter extends ArrayAdapter<AlbumListRow> {

	private LayoutInflater inflater;
	private List<AlbumListRow> rows;

	public AlbumListArrayAdapter(
			Context context,
			int resourceIdOfListLayout,
			List<AlbumListRow> rows) {
		super(context, resourceIdOfListLayout, rows);

		// Keeps the caller's list so getView can read a row by the position the list asks for.
		this.rows = rows;

		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// A new view is inflated only when no recycled view is offered. With a null root, the
			// layout params of the row layout's root are not resolved against the list.
			view = inflater.inflate(R.layout.listlayout_album, null);
		}

		AlbumListRow row = rows.get(position);

		ImageView image = (ImageView)view.findViewById(R.id.album_list_icon);
		image.setImageDrawable(row.getIcon());

		TextView text = (TextView)view.findViewById(R.id.album_list_text);
		text.setText(row.getText());

		LinearLayout viewRow = (LinearLayout)view.findViewById(R.id.album_list_row);
		// The listener goes on the inner row layout, so each row carries its own action. Setting
		// it on every bind replaces the listener of whatever row the recycled view showed before.
		viewRow.setOnClickListener(row.getOnClickListener());

		return view;
	}
}
