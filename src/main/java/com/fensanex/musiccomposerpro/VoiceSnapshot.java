package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * tripletCounts and quintupletCounts hold the handler's own arrays, not copies, so later changes
 * there show here.
 */
public final class VoiceSnapshot
{
	LinkedList wedges;
	int voiceIndex;
	ArrayList<StaffRow> items = new ArrayList();
	HashSet visitedRowIndexes = new HashSet();
	int[] tripletCounts;
	int[] quintupletCounts;

	VoiceSnapshot(ScoreTouchHandler touchHandler)
	{
		this.tripletCounts = touchHandler.tripletCounts;
		this.quintupletCounts = touchHandler.quintupletCounts;
	}

	/**
	 * Exchange sort, ascending by rowIndex; equal indexes are never swapped. Afterwards items
	 * holds clones rather than the original rows.
	 */
	final void sortAndCopy()
	{
		int count = this.items.size();
		if(count > 1)
		{
			// order rows by their row index
			for(int j = 0; j < count - 1; j++)
			{
				for(int k = j + 1; k < count; k++)
				{
					StaffRow earlierRow = this.items.get(j);
					StaffRow laterRow = this.items.get(k);
					if(earlierRow.rowIndex > laterRow.rowIndex)
					{
						this.items.set(j, laterRow);
						this.items.set(k, earlierRow);
					}
				}
			}
		}
		ArrayList clones = new ArrayList();
		Iterator iterator = this.items.iterator();

		while(iterator.hasNext())
		{
			StaffRow row = (StaffRow)iterator.next();
			clones.add((StaffRow)row.clone());
		}

		this.items = clones;
	}

	/**
	 * Two lists per voice, so staffIndex 7 gives voice 3, which is also stored in voiceIndex.
	 * Returns clones of that voice's hairpins; an empty list gives an empty result.
	 */
	final LinkedList copyWedges(ScoreTouchHandler touchHandler)
	{
		LinkedList copies = new LinkedList();
		this.voiceIndex = touchHandler.staffIndex >> 1;
		if(!touchHandler.wedgeLists[this.voiceIndex].isEmpty())
		{
			Iterator iterator = touchHandler.wedgeLists[this.voiceIndex].iterator();
			while(iterator.hasNext())
			{
				SlurRenderer slurRenderer = (SlurRenderer)iterator.next();
				copies.add((SlurRenderer)slurRenderer.clone());
			}
		}
		return copies;
	}
}
