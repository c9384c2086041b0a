/*
 * Backs a list view that browses the file system one directory at a time, starting at "/".
 * Navigation methods change currentPath and call refresh. refresh relists only the subdirectories
 * of that path, sorts them by name ignoring case, tells the list the data changed and shows the
 * path in pathView. getView reuses inflated rows through an ItemViewHolder kept in the view's tag.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;

import java.io.File;
import java.util.Vector;

final class FileListAdapter extends BaseAdapter
{
	/**
	 * NamedFlag entries for the current directory's subdirectories, in display order; row
	 * positions index straight into it.
	 */
	private Vector  entries;
	private TextView pathView;
	private String currentPath;
	private String rootPath;
	private LayoutInflater inflater;

	public FileListAdapter(Context c,TextView v)
	{
		entries = new Vector();
		pathView = v;
		inflater = LayoutInflater.from(c);
		
		rootPath = "/";
		currentPath = rootPath;

		refresh();
	}
	
	public String getCurrentPath()
	{
		return currentPath;
	}
	
	public void navigateUp()
	{
		if (!currentPath.equals(rootPath))
		{
			String parentPath = FileUtils.getParentPath(currentPath);
			// A null or empty parent falls back to the root, so currentPath never becomes empty.
			if (parentPath != null && !parentPath.equals("")) currentPath = parentPath;
			else currentPath = rootPath;
		}
		else currentPath = rootPath;
		
		refresh();
	}

	public void enterItem(int id)
	{
		// Adds a separator except at the root: from "/" entering "sdcard" gives "/sdcard", and
		// then entering "DCIM" gives "/sdcard/DCIM".
		if (!currentPath.equals("/")) currentPath += "/";
		currentPath += ((NamedFlag)entries.get(id)).name;

		refresh();
	}

	public void refresh()
	{
		entries.removeAllElements();

		listSubdirectories(currentPath,false);
		sortEntries();
		notifyDataSetChanged();
		
		pathView.setText(currentPath);
	}

	/**
	 * Adds directory names only when checkOnly is false, and never adds files. Returns whether any
	 * directory exists.
	 */
	public boolean listSubdirectories(String path,boolean checkOnly)
	{
		boolean foundDir = false;

		File dir = new File(path);
		File[] content = dir.listFiles();

		int i = 0;
		// The loop ends when content[i] throws. That happens past the last entry, or at once when
		// listFiles returned null because the path is not a readable directory, which leaves the
		// list empty.
		while (true)
		{
			boolean isFile = true;

			try 
			{
				isFile = content[i].isFile();
			}
			catch (Exception e) {break;}
			
			if (!isFile)
			{
				foundDir = true;
				if (!checkOnly)
				{
					try 
					{
						entries.add(new NamedFlag(content[i].getName(),true));
					}
					catch (Exception e) {break;}
				}
			}

			i++;
		}

		return foundDir;
	}

	private boolean isOutOfOrder(int id)
	{
		String name1 = ((NamedFlag)entries.get(id)).name;
		String name2 = ((NamedFlag)entries.get(id+1)).name;

		int result = name1.compareToIgnoreCase(name2);

		return (result > 0);
	}

	private void sortEntries()
	{
		try 
		{
			NamedFlag item;

			// Bubble sort by case-insensitive name. Each out-of-order pair is swapped by removing
			// the first item and reinserting it after the second, so ["b", "A"] becomes ["A",
			// "b"].
			for (int i=0; i<entries.size()-1; i++)
			{
				if (entries.size() == 0) break;
				for (int j=0; j<entries.size()-1-i; j++)
				{
					if (isOutOfOrder(j))
					{
						item = (NamedFlag)entries.remove(j);
						entries.add(j+1,item);
					}
				}
			}
		}
		catch(Exception e) {}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	public int getCount()
	{
		return entries.size();
	}

	public Object getItem(int position)
	{
		// Returns the position itself, not the entry.
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemViewHolder holder;

		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.list_h_text_icon, null);

			holder = new ItemViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } 
		else holder = (ItemViewHolder) convertView.getTag();
		
		try 
		{
			holder.label.setText(((NamedFlag)entries.get(position)).name);
			// The icon shows only for entries flagged enabled, and listSubdirectories adds every directory
			// with the flag set.
			holder.icon.setVisibility((((NamedFlag)entries.get(position)).enabled)?View.VISIBLE:View.INVISIBLE);
		}
		catch (Exception e) {}

		return convertView;
	}

}
