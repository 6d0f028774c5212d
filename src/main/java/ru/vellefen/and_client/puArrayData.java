/*
 * Holds the shared meter list and splits it into sections by location for display.
 */
package ru.vellefen.and_client;

import java.util.ArrayList;

public class puArrayData {
	public ArrayList<puData> ar_pu  = new ArrayList<puData>();
	
	public ArrayList<String> sections = new ArrayList<String>();
	public ArrayList<Integer> sections_pos = new ArrayList<Integer>();
	public int col_sections = 0;
	
	public int cur_pu = -1;
	public boolean filled = false;
	public int   error = -1;
	
	private static puArrayData instance;
	
	public static puArrayData getInstance() {
		if (instance == null) {
			instance = new puArrayData(); 
		}
		return instance;
	}
	
	puArrayData()
	{
	}
	
	public void calcSections()
	{
		// Sections are runs of neighbouring meters with the same trimmed locate, so the order of
		// ar_pu matters. For example, the locates Kitchen, Kitchen, Bath, Kitchen give the
		// sections Kitchen, Bath, Kitchen at positions 0, 2 and 3.
		sections.clear();
		sections_pos.clear();
		col_sections=0;
		String locate = "z";
		for(int q=0; q<ar_pu.size(); q++)
		{
			String local_locate = ar_pu.get(q).locate.trim();
			if(!local_locate.equals(locate))
			{
				sections.add(local_locate);
				sections_pos.add(q);
				locate = local_locate;
				col_sections++;
			}
		}
	}
	
	public ArrayList<puData> getSectionArray(int num_section)
	{
		// Returns the meters from the section's start up to the next section's start, or up to the
		// list end for the last section. With positions 0, 2, 3, section 0 gives items 0 and 1. A
		// number at or past col_sections gives an empty list, and calcSections has to run again
		// after ar_pu changes.
		ArrayList<puData> res = new ArrayList<puData>();
		if(num_section<(col_sections-1))
		{
			for(int q=sections_pos.get(num_section).intValue(); q<sections_pos.get(num_section+1).intValue(); q++)
			{
				res.add(ar_pu.get(q));
			}
		}
		else if (num_section==(col_sections-1))
		{
			for(int q=sections_pos.get(num_section).intValue(); q<ar_pu.size(); q++)
			{
				res.add(ar_pu.get(q));
			}
		}
		return res;
	}
}
