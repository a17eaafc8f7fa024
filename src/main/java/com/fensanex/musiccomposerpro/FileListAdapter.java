package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Rows come from activity.titles, fileTimes and filePaths by the same position; getCount uses
 * titles alone, so the three must stay the same length.
 */
public final class FileListAdapter extends BaseAdapter
{
	OpenActivity activity;
	private ImageView iconView;
	private TextView subtitleView;
	private TextView titleView;

	/**
	 * The context must be an OpenActivity, or the cast throws.
	 */
	public FileListAdapter(Context context)
	{
		activity = (OpenActivity) context;
	}

	@Override
	public final int getCount()
	{
		return activity.titles.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return activity.titles.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is not reused. The view fields only
		// hold the latest row. The delete icon is bound to the file at this position.
		File file = new File((String)activity.filePaths.get(position));
		View row = LayoutInflater.from(activity).inflate(R.layout.music_file_row, null);
		titleView = (TextView)row.findViewById(R.id.file_list_item_title_view);
		iconView = (ImageView)row.findViewById(R.id.file_list_item_icon_view);
		subtitleView = (TextView)row.findViewById(R.id.file_list_item_subtitle_view);
		titleView.setText((CharSequence)activity.titles.get(position));
		subtitleView.setText((CharSequence)activity.fileTimes.get(position));
		iconView.setOnClickListener(new DeleteClickListener(this, file));
		return row;
	}
}
