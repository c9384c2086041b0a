/*
 * Keeps an ascending list of scale values without duplicates, plus a selected position index and
 * its value current. insertScale and removeScaleValue keep index on the same scale when values
 * below current are added or removed. The step methods move index one place, clamped to the ends
 * of the list.
 */
package com.brilalix.mapengine;

import java.util.Vector;

public class ZoomLevels {
	public int index;
	public int current;
	public int width;
	public int height;
	public Vector<Integer> scales = new Vector<Integer>();

public void selectExact(int scale) {
	for (int i = 0; i < this.scales.size(); i++) {
		if (scales.get(i) == scale) {
			index = i;
			current = scales.get(index);
			break;
		}
	}
}

public void selectClosest(int scale) {
	selectNearest(scale, true);
}

public void selectNearest(int scale, boolean updateScale) {
	int i;
	int v = 0;
	// Strict < keeps the first of two equally close values, e.g. 750 picks 500 over 1000; an empty
	// list leaves index at 0, and get throws when updateScale is true.
	long d = Integer.MAX_VALUE;
	
	for (i = 0; i < scales.size(); i++) {
		if (Math.abs(scales.get(i) - scale) < d) {
			d = Math.abs(scales.get(i) - scale);
			v = i;
		}
	}
	index = v;

	if (updateScale) {
		current = scales.get(index);
	}
}

public int step(int v) {
	if (v < 0)
		return previousScale();
	else
		return nextScale();

}

public void addScale(int s) {
	insertScale(s);
}

public void removeScale(int s) {
	removeScaleValue(s);
}

public void fillScales(int s) {
	// Same 2.5-5-10 series as the constructor, up to 500000000, but only values from s/6 to s*12
	// are added; e.g. s = 25000 adds 5000 through 250000.
	double[] m = new double[3];
	int i,	 v;
	m[0] = 2.5;
	m[1] = 2.0;
	m[2] = 5.0 / 2.5;
	v = 250;
	i = 1;
	while (v <= 500000000) {
		if(v >= s/6 && v <= s*12)
		{
			insertScale(v);
		}
			
		v = (int) (v * m[i]);
		i = i + 1;
		if (i >= 3) {
			i = 0;
		}
	}
}

public void pruneScales(int s)
{
	for(int i = 0; i < scales.size(); i++) {
		try {
		
			if(scales.get(i) >= s/6 && scales.get(i) <= s*12)  {
				removeScaleValue(scales.get(i));
			}
			// stay on this index while the element that moved into it is also in range
			if(scales.get(i) >= s/6 && scales.get(i) <= s*12) i--;
		}
		catch (Exception e) {
		}
	}
}

public void removeScalesInRange(int s1, int s2)
{
	for(int i = 0; i < scales.size(); i++) {
		try {
			if(scales.get(i) >= Math.min(s1, s2) && scales.get(i) <= Math.max(s1, s2) )  {
				removeScaleValue(scales.get(i));
				i--;
			}
		}
		catch (Exception e) {
		}
	}
}

public void setIndex(int i) {
	// Only current changes; index keeps its old value.
	if(i < scales.size())
		current = scales.get(i);
}

public ZoomLevels(int pixWidth, int pixHeight) {
	this.width = pixWidth;
	this.height = pixHeight;

	double[] m = new double[3];
	int i,	 v;

	m[0] = 2.5;
	m[1] = 2.0;
	m[2] = 2.0;
	v = 250;
	i = 1;
	while (v <= 250000000) {
		insertScale(v);
		v = (int) (v * m[i]);
		i = i + 1;
		if (i >= 3) {
			i = 0;
		}
	}

	insertScale(500000000);
	current = 25000;
	index = 0;
	// The constructor series runs 250, 500, 1000, 2500, … 250000000, then 500000000, which puts
	// 25000 at index 6.
	while (index < scales.size() && scales.get(index) != current) {
		index = index + 1;
	}

}

public void insertScale(int v)	{
	int i;
	// Values outside 100 to 500000000 are ignored; the scan stops at the first element not below
	// v, which is the insertion point.
	if (v >= 100 && v <= 500000000) {
		i = 0;
		try	{
			while (i < scales.size()) {
			if (scales.get(i) >= v)
				break;
			else
				i = i + 1;
			} 		
		} catch (IndexOutOfBoundsException e){
		}
		
		if (!(i != scales.size()) || !(scales.get(i) == v)) {
			// insert this:
			scales.add(i, v);
			// next, adjust the current scale index so that we continue to point to the same scale:
			if (v < current) {
				index = index + 1;
			}
		}
	}
}


public void removeScaleValue(int v) {
	int i;

	i = 0;
	while (i < scales.size()) {
		if (!(scales.get(i) == v)) {
			i = i + 1;
		}
		else {
			scales.remove(i);
			// Only a removal below current shifts index down, which keeps it on the same value.
			if (v < current)	{
				if (index != 0) {
					index = index - 1;
				}
			}
			break;
		}
	}
}


public int previousScale()
{
	if (index > 0) {
		index = index - 1;
	}
	current = scales.get(index);
	return current;
}


public int nextScale()
{
	index = index + 1;
	if (index >= scales.size()) {
		index = scales.size() - 1;
	}
	current = scales.get(index);
	return current;
}

}
