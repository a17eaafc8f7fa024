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
	public final Object getItem(int paramInt)
	{
		return activity.titles.get(paramInt);
	}

	@Override
	public final long getItemId(int paramInt)
	{
		return paramInt;
	}

	@Override
	public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
	{
		// A new row is inflated on every call and paramView is not reused. The view fields only
		// hold the latest row. The delete icon is bound to the file at this position.
		File localFile = new File((String)activity.filePaths.get(paramInt));
		View localView = LayoutInflater.from(activity).inflate(R.layout.music_file_row, null);
		titleView = (TextView)localView.findViewById(R.id.file_list_item_title_view);
		iconView = (ImageView)localView.findViewById(R.id.file_list_item_icon_view);
		subtitleView = (TextView)localView.findViewById(R.id.file_list_item_subtitle_view);
		titleView.setText((CharSequence)activity.titles.get(paramInt));
		subtitleView.setText((CharSequence)activity.fileTimes.get(paramInt));
		iconView.setOnClickListener(new DeleteClickListener(this, localFile));
		return localView;
	}
}
