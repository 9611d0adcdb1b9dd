/*
 * Receives widget click broadcasts and either launches an activity or service described by the
 * intent's extras, or changes shared widget state (missed calls, last call, SMS list, balance
 * accounts, event filter, weather, month calendar) and asks the widgets to redraw. onReceive sets
 * up Global and makes sure the main service is started before handing off to the static Recieve,
 * which other code can call without a receiver instance. Nothing happens unless
 * MainService.Instance is non-null and the "FromWidget" extra is true or absent. Most state
 * changes follow one order: change the data, send the context menu home, mark the source as
 * needing an update, flag the scroll factory, then request a draw.
 */
package ru.priralor.android.handyclockwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeSet;

public class WidgetActionReciever extends BroadcastReceiver {

    static final String Action = "ru.priralor.android.handyclockwidget.WIDGET_ACTION";
    /**
     * Extra key; when true, the expand toggle flips the account's bottom-widget flag instead of
     * its top-widget flag.
     */
    static final String EXTRA_BALANCE_AT_BOTTOM = "AtBottom";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Init must run first because Recieve and the service check read Global state.
        Global.Init( context );
        MainService.CheckStarted();

        Recieve( context, intent );
    }
    static void Recieve(Context context, Intent intent ) {

        // Defaults to true, so intents without this extra are treated as coming from a widget;
        // only an explicit false skips all handling.
        final boolean fromWidget = intent.getBooleanExtra("FromWidget", true);
        // If the main service has no instance, the intent is dropped silently.
        if ( MainService.Instance != null && fromWidget ) {


            // Builds a fresh activity intent from the "action" extra plus the incoming categories,
            // optional component, flags and extras.
            if ( intent.getBooleanExtra("startActivity", false) ) {
                Intent actIntent = new Intent(intent.getStringExtra("action"));
                if ( intent.getCategories() != null )
                    for (String str : intent.getCategories())
                        actIntent.addCategory(str);
                // "className" is read only when "packageName" is present; the two together form
                // the explicit component.
                if ( intent.getStringExtra("packageName") != null )
                    actIntent.setComponent(new ComponentName(intent.getStringExtra("packageName"), intent.getStringExtra("className")));
                // A receiver context is not an activity, so NEW_TASK is required to start an
                // activity; setFlags replaces any flags, then the incoming flags are OR-ed back
                // in.
                actIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                actIntent.addFlags(intent.getFlags());
                if ( intent.getStringExtra("category") != null )
                    actIntent.addCategory(intent.getStringExtra("category"));
                // All extras are copied, including the control extras such as "startActivity" and
                // "action".
                if ( intent.getExtras() != null)
                    actIntent.putExtras(intent.getExtras());
                context.startActivity(actIntent);

            } else if ( intent.getBooleanExtra("startService", false) ) {
                Intent servIntent = new Intent();
                servIntent.setAction(intent.getStringExtra("action"));
                if ( intent.getCategories() != null )
                    for (String str : intent.getCategories())
                        servIntent.addCategory(str);
                if ( intent.getStringExtra("packageName") != null )
                    servIntent.setPackage(intent.getStringExtra("packageName"));
                servIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                servIntent.addFlags(intent.getFlags());
                if ( intent.getStringExtra("category") != null )
                    servIntent.addCategory(intent.getStringExtra("category"));
                if (intent.getExtras() != null)
                    servIntent.putExtras(intent.getExtras());
                context.startService(servIntent);
            } else {
                // Each list source may be null, so its actions are ignored when that source does
                // not exist.
                if ( Global.WSMissedCall != null ){
                    if ( intent.getBooleanExtra("SetReadMissedCalls", false) ) {
                        Global.WSMissedCall.SetAllCallAsRead();
                        ContextMenu.GoHome(null);
                        Global.WSMissedCall.SetNeedsUpdate( true );
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "SetReadMissedCalls", false);
                    }
                }

                if ( Global.WSLastCall != null ){
                    if (intent.getBooleanExtra("CloseLastCall", false)) {
                        Global.WSLastCall.Hide();
                        ContextMenu.GoHome(null);
                        Global.WSLastCall.SetNeedsUpdate(true);
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "CloseLastCall", false);
                    }
                }
                if ( Global.WSSMSList != null ) {
                    if (intent.getBooleanExtra("ViewSMS", false)) {
                        // The item is found from the whole extras bundle, not a single ID value.
                        SMSList.SMSItem item = Global.WSSMSList.GetItemByID(intent.getExtras());
                        if (item != null)
                            Global.Context.startActivity(item.CreateStartSMSActivityIntent());
                        // The item is deleted from the list even when no matching item was found
                        // to open.
                        Global.WSSMSList.DeleteItem(intent.getExtras());
                        Global.WSSMSList.SetNeedsUpdate(true);
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("ViewSMS", false);
                    }
                    if (intent.getBooleanExtra("SaveSMS", false)) {
                        SMSList.SMSItem item = Global.WSSMSList.GetItemByID(intent.getExtras());
                        if (item != null) {
                            // The event gets a new ID, the calendar from the "defaultCalendar"
                            // preference (1 if unset), the SMS date as both times, the sender name
                            // and the body.
                            CalendarEvent.GoogleCalendarEvent event = new CalendarEvent().new GoogleCalendarEvent(
                                    CalendarEvent.GetNextMaxID(),
                                    Global.GetPrefStringAsInt("defaultCalendar", 1),
                                    DateTime.CalendarToLong(item.Date),
                                    DateTime.CalendarToLong(item.Date),
                                    true,
                                    item.GetSenderName(),
                                    item.Body,
                                    "",
                                    "",
                                    "");

                            // The write is queued on a background thread, so the toast can appear
                            // before the event is stored.
                            Global.WriteToDBThread.Add(new CalendarEventEditor().new AddEventAction( event, false ) );
                            Toast.makeText( Global.Context, Global.Context.getString( R.string.calendarEventCreatedFromSMS ), Toast.LENGTH_LONG ).show();
                        }
                        // The SMS is removed from the list whether or not an event was created.
                        Global.WSSMSList.DeleteItem(intent.getExtras());
                        ContextMenu.GoHome(null);
                        Global.WSSMSList.SetNeedsUpdate( true );
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("SaveSMS", false);
                    }
                    if (intent.getBooleanExtra("SetSMSActive", false)) {
                        // Becomes null when no item matches the extras; this branch does not
                        // return to home or flag the scroll factory.
                        SMSList.ActiveItem = Global.WSSMSList.GetItemByID(intent.getExtras());
                        Global.WSSMSList.SetNeedsUpdate(true);
                        Global.EventList().NotifyToDraw("SetSMSActive", false);

                    }
                    if (intent.getBooleanExtra("CloseSMS", false)) {
                        Global.WSSMSList.DeleteItem(intent.getExtras());
                        // Returning home is the default; a false "GoHome" extra keeps the current
                        // menu.
                        if ( intent.getBooleanExtra("GoHome", true) )
                            ContextMenu.GoHome(null);
                        Global.WSSMSList.SetNeedsUpdate(true);
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("CloseSMS", false);
                    }
                }
                if (intent.getBooleanExtra("BalanceResetLastChanges", false)) {
                    ResetBalance();
                }
                if (intent.getBooleanExtra("BalanceAccountExpandToggle", false)) {
                    // AccountList is keyed by a long ID; a missing "AccountID" becomes -1, and an
                    // unknown ID gives null so nothing changes.
                    AbsBalanceList list = AbsBalanceList.GetByName(intent.getStringExtra("BalanceListName"));
                    AbsBalanceList.BaseAccount a = list.AccountList.get( intent.getLongExtra("AccountID", -1) );
                    if ( a != null ) {
                        // Only one of the two expand flags is flipped, and the log records the one
                        // that changed.
                        if ( intent.getBooleanExtra(EXTRA_BALANCE_AT_BOTTOM, false) )
                            a.IsExpandedWidgetBottom = !a.IsExpandedWidgetBottom;
                        else
                            a.IsExpandedWidgetTop = !a.IsExpandedWidgetTop;
                        EventLog.Write(String.format("AccountExpandToggle account=%s, expanded = %b", a.Caption, intent.getBooleanExtra(EXTRA_BALANCE_AT_BOTTOM, false) ? a.IsExpandedWidgetBottom : a.IsExpandedWidgetTop));
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("AccountExpandToggle", false);
                    }
                }

                if (intent.getBooleanExtra("BalanceAccountSortToggle", false)) {
                    AbsBalanceList list = AbsBalanceList.GetByName(intent.getStringExtra("BalanceListName"));
                    AbsBalanceList.BaseAccount a = list.AccountList.get( intent.getLongExtra("AccountID", -1) );
                    // Sorting can be toggled only for price accounts; other accounts leave the
                    // list untouched.
                    if ( a != null && a.mIsPriceAccount ) {
                        list.SortByPriceAlp = !list.SortByPriceAlp;
                        // re-insert the balances so the set is ordered by the new sort mode
                        ArrayList<AbsBalanceList.BaseBalance> tmp = new ArrayList<AbsBalanceList.BaseBalance>(a);
                        // The copy is required because clearing first and then adding from the
                        // same collection would add nothing.
                        a.clear();
                        a.addAll(tmp);

                        EventLog.Write(String.format("AccountSortToggle account=%s, SortByPriceAlp = %b", a.Caption, list.SortByPriceAlp));
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("AccountSortToggle", false);
                    }
                }
                if ( intent.getBooleanExtra("SetEventFilterByDefault", false) ) {
                    // The toast is shown before the filter is reset.
                    Toast.makeText( Global.Context, Global.String( R.string.byDefault ), Toast.LENGTH_SHORT ).show();
                    Global.EventListFilter().SetFilterByDefault();
                }
                if ( intent.getBooleanExtra("WeatherDetails", false) ) {
                    // A missing "CityID" becomes -1; an unknown city is ignored.
                    BalanceBYWeather.City city = Global.Store.WSBalanceBYWeather.GetCityByID( intent.getLongExtra("CityID", -1) );
                    if ( city != null )
                        city.SetLastDetailModeDate();
                }
                if ( intent.getBooleanExtra("updateEvents", false) ) {
                    EventList.Update(R.string.userCommand);
                }
                if ( intent.getBooleanExtra("monthCalendarToggle", false) ) {
                    MonthCalendarView.Toggle();
                }

                // Month navigation takes the first flag found in the order Next, Previous,
                // Current; only Current also marks the time and calendar views and requests a draw
                // here.
                if ( intent.getBooleanExtra("CreateChangeNext", false) ) {
                    MonthCalendarView.ChangeMonthToNext();
                } else if ( intent.getBooleanExtra("CreateChangePrevious", false) ) {
                    MonthCalendarView.ChangeMonthToPrev();
                } else if ( intent.getBooleanExtra("CreateChangeCurrent", false) ) {
                    MonthCalendarView.ChangeMonthToCurrent();
                    Global.WSTimeView.SetNeedsUpdate(true);
                    Global.WSMonthCalendarView.SetNeedsUpdate(true);
                    Global.EventList().NotifyToDraw("ChangeMonthCurrent", false);
                }


            }
        }

    }

    /**
     * Marks the current values of both balance stores as the reset point, then refreshes them the
     * same way as other actions: home, update flags, scroll factory, draw.
     */
    static void ResetBalance(){
        Global.Store.WSAnyBalanceList.SetCurrentValueAsReseted();
        Global.Store.WSBalanceByList.SetCurrentValueAsReseted();
        ContextMenu.GoHome(null);
        Global.Store.WSAnyBalanceList.SetNeedsUpdate( true );
        Global.Store.WSBalanceByList.SetNeedsUpdate( true );
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw("BalanceResetLastChanges", false);
    }

}
