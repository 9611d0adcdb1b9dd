/*
 * Holds one provider task list's ID and caption, and at construction builds a TaskListFilter bound
 * to that list.
 */
package ru.priralor.android.handyclockwidget;

class TaskList
{
    TaskEvent.ProviderIDType ProviderID;
    long ID;
    String Caption;
    EventListFilter.BaseFilter Filter = null;

    TaskList( TaskEvent.ProviderIDType providerID, long id, String caption )
    {
        ProviderID = providerID;
        ID = id;
        Caption = caption;
        Filter = Global.EventListFilter().new TaskListFilter( null, this );
    }
}
