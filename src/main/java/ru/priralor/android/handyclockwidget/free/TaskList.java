/*
 * Holds one provider task list, given by its provider, ID and caption, together with a
 * TaskListFilter that the constructor creates and binds to this list.
 */
package ru.priralor.android.handyclockwidget.free;

class TaskList
{
	TaskEvent.ProviderIDType ProviderID;
	long ID;
	String Caption;
	EventListFilter.BaseFilter Filter = null;
	
	TaskList( TaskEvent.ProviderIDType theProviderID, long theID, String theCaption )
	{
		ProviderID = theProviderID;
		ID = theID;
		Caption = theCaption;
		Filter = Global.EventListFilter().new TaskListFilter( null, this );
	}
}
