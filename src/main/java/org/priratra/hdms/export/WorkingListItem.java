/*
 * Holds a working list's name, record count and id; toString gives, for example, Orders (12).
 */
package org.priratra.hdms.export;

public class WorkingListItem
{
	/**
	 * Shown as --none-- (0), with id 0.
	 */
	public static final WorkingListItem EMPTY_ITEM = new WorkingListItem( "--none--",0,0);

	private String _name;
	private int _count;
	private long _id;

	public WorkingListItem( String name,int count, long id)
	{
		_name = name;
		_count = count;
		_id = id;
	}

	public String toString()
	{
		return _name + " (" + _count + ")";
	}

	public String getName() { return _name;}

	public long getId() { return _id;}
}
