package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * weights and flags hold the handler's own arrays, not copies, so later changes there show here.
 */
public final class VoiceSnapshot
{
	LinkedList list;
	int startIndex;
	ArrayList<StaffRow> items = new ArrayList();
	HashSet uniqueItems = new HashSet();
	int[] weights;
	int[] flags;

	VoiceSnapshot(ScoreTouchHandler paramAlScoreTouchHandler)
	{
		this.weights = paramAlScoreTouchHandler.accidentalCount;
		this.flags = paramAlScoreTouchHandler.articulationCount;
	}

	/**
	 * Exchange sort, ascending by rowIndex; equal indexes are never swapped. Afterwards items
	 * holds clones rather than the original rows.
	 */
	final void sortAndCopy()
	{
		int i = this.items.size();
		if(i > 1)
		{
			// order rows by their row index
			for(int j = 0; j < i - 1; j++)
			{
				for(int k = j + 1; k < i; k++)
				{
					StaffRow localStaffRow1 = (StaffRow)this.items.get(j);
					int rowIndex = localStaffRow1.rowIndex;
					StaffRow localStaffRow2 = (StaffRow)this.items.get(k);
					if(rowIndex > localStaffRow2.rowIndex)
					{
						this.items.set(j, localStaffRow2);
						this.items.set(k, localStaffRow1);
					}
				}
			}
		}
		ArrayList localArrayList = new ArrayList();
		Iterator localIterator = this.items.iterator();

		while(localIterator.hasNext())
		{
			StaffRow localStaffRow = (StaffRow)localIterator.next();
			localArrayList.add((StaffRow)localStaffRow.clone());
		}

		this.items = localArrayList;
	}

	/**
	 * Two lists per measure, so staffIndex 7 gives measure 3, which is also stored in startIndex.
	 * Returns clones of that measure's slur slots; an empty slot list gives an empty result.
	 */
	final LinkedList copyMeasure(ScoreTouchHandler paramAlScoreTouchHandler)
	{
		LinkedList localLinkedList = new LinkedList();
		this.startIndex = (paramAlScoreTouchHandler.staffIndex >> 1);
		if(!paramAlScoreTouchHandler.noteSlots[this.startIndex].isEmpty())
		{
			Iterator localIterator = paramAlScoreTouchHandler.noteSlots[this.startIndex].iterator();
			while(localIterator.hasNext())
			{
				SlurRenderer localSlurRenderer1 = (SlurRenderer)localIterator.next();
				SlurRenderer localSlurRenderer2 = (SlurRenderer)localSlurRenderer1.clone();
				localLinkedList.add(localSlurRenderer2);
			}
		}
		return localLinkedList;
	}
}
