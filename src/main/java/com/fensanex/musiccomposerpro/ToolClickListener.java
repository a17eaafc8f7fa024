package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the ten tool buttons to EditActivity.applyTool, passing the matching toolN field,
 * a tool code equal to N and a fixed int.
 */
final class ToolClickListener implements View.OnClickListener {
	ToolClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// Ids not listed fall through, and nothing happens.
		switch (view.getId()) {
		case R.id.tool1:
			activity.applyTool(activity.tool1, (byte) 1, 2130837518);
			break;

		case R.id.tool2:
			activity.applyTool(activity.tool2, (byte) 2, 2130837519);
			break;

		case R.id.tool3:
			activity.applyTool(activity.tool3, (byte) 3, 2130837583);
			break;

		case R.id.tool4:
			activity.applyTool(activity.tool4, (byte) 4, 2130837581);
			break;

		case R.id.tool5:
			activity.applyTool(activity.tool5, (byte) 5, 2130837582);
			break;

		case R.id.tool6:
			activity.applyTool(activity.tool6, (byte) 6, 2130837580);
			break;

		case R.id.tool7:
			activity.applyTool(activity.tool7, (byte) 7, 2130837579);
			break;

		case R.id.tool8:
			activity.applyTool(activity.tool8, (byte) 8, 2130837584);
			break;

		case R.id.tool9:
			activity.applyTool(activity.tool9, (byte) 9, 2130837586);
			break;

		case R.id.tool10:
			activity.applyTool(activity.tool10, (byte) 10, 2130837587);
			break;
		}
	}
}
