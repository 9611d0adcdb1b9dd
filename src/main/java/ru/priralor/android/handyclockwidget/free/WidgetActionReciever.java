/*
 * Handles widget tap broadcasts by turning their boolean extras into actions. onReceive first sets
 * up Global state and checks the main service, then Recieve tests the flags in a fixed order. A
 * startActivity or startService request is forwarded and ends processing. Every other flag is
 * tested on its own, so one intent can trigger several actions. Most actions change a shared
 * widget source, mark it and the scroll list factory as needing update, then redraw; ResetBalance
 * and HideBalance follow the same mark-then-redraw sequence.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeSet;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

public class WidgetActionReciever extends BroadcastReceiver {
    final static String Action = "ru.priralor.android.handyclockwidget.free.WIDGET_ACTION";
    /**
     * Extra key that picks which flag BalanceAccountExpandToggle flips: the bottom one when true,
     * the top one when absent or false.
     */
    final static String EXTRA_BALANCE_AT_BOTTOM = "AtBottom";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Init runs first because Recieve reads Global state such as the widget sources;
        // CheckStarted runs before Recieve tests MainService.Instance.
        Global.Init( context );
        MainService.CheckStarted();
        Recieve( context, intent );
    }

    private static void Recieve(Context context, Intent intent) {
        // FromWidget defaults to true, so only intents that pass false are dropped; nothing is
        // done while MainService.Instance is null.
        boolean fromWidget = intent.getBooleanExtra( "FromWidget", true );
        if ( MainService.Instance == null || !fromWidget )
            return;

        // Forwards to an activity named by the "action" extra, copying categories and setting a
        // component when a package extra exists; the return means no later flag in this intent is
        // handled.
        if ( intent.getBooleanExtra( "startActivity", false ) ) {

            final Intent actionIntent = new Intent( intent.getStringExtra( "action" ) );
            if ( intent.getCategories() != null )
                for (String s : intent.getCategories())
                    actionIntent.addCategory( s );

            if ( intent.getStringExtra( Widget.EXTRA_PACKAGE_NAME ) != null ) {
                actionIntent.setComponent(
                        new ComponentName( intent.getStringExtra( Widget.EXTRA_PACKAGE_NAME ),
                                           intent.getStringExtra( Widget.EXTRA_CLASS_NAME ) ) );

            }

            // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK; setFlags
            // replaces all flags, then addFlags merges the incoming intent's flags on top.
            actionIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            actionIntent.addFlags( intent.getFlags() );

            if ( intent.getStringExtra( Widget.EXTRA_CATEGORY ) != null )
                actionIntent.addCategory( intent.getStringExtra( Widget.EXTRA_CATEGORY ) );

            // All incoming extras are copied, control booleans such as startActivity included.
            if ( intent.getExtras() != null )
                actionIntent.putExtras( intent.getExtras() );

            context.startActivity( actionIntent );
            return;
        }
        // Cancel does not return, so it can be combined with the flags below.
        if ( intent.getBooleanExtra( "Cancel", false ) ) {
            WebLoadAccountList.Companion.cancelRefresh();
        }
        // Forwards to a service the same way; the package comes from the package extra, and a full
        // component is set only when both package and class extras exist.
        if ( intent.getBooleanExtra( "startService", false ) ) {
            final Intent actionIntent = new Intent();
            actionIntent.setAction( intent.getStringExtra( "action" ) );

            if ( intent.getCategories() != null )
                for (String s : intent.getCategories())
                    actionIntent.addCategory( s );

            if ( intent.getStringExtra( Widget.EXTRA_PACKAGE_NAME ) != null )
                actionIntent.setPackage( intent.getStringExtra( Widget.EXTRA_PACKAGE_NAME ) );

            actionIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            actionIntent.addFlags( intent.getFlags() );

            if ( intent.getStringExtra( Widget.EXTRA_CATEGORY ) != null )
                actionIntent.addCategory( intent.getStringExtra( Widget.EXTRA_CATEGORY ) );

            if ( intent.getExtras() != null )
                actionIntent.putExtras( intent.getExtras() );

            if ( intent.getStringExtra( Widget.EXTRA_CLASS_NAME ) != null && intent.getStringExtra( Widget.EXTRA_PACKAGE_NAME ) != null )
                actionIntent.setComponent( new ComponentName( intent.getStringExtra( Widget.EXTRA_PACKAGE_NAME ), intent.getStringExtra( Widget.EXTRA_CLASS_NAME )));
            
            context.startService( actionIntent );
            return;
        }
        // Skipped when the missed-call source is absent; otherwise calls are marked read before
        // the source and scroll list are flagged, then every widget is redrawn even with the
        // screen off.
        if ( Global.WSMissedCall !=  null && intent.getBooleanExtra( "SetReadMissedCalls", false )) {
            Global.WSMissedCall.SetAllCallAsRead();
            ContextMenu.GoHome( null );
            Global.WSMissedCall.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, "SetReadMissedCalls", false );
        }
        if ( Global.WSLastCall != null && intent.getBooleanExtra( "CloseLastCall", false )) {
            Global.WSLastCall.Hide();
            ContextMenu.GoHome( null );
            Global.WSLastCall.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, "CloseLastCall", false );
        }
        // The SMS list receives every intent that gets this far and picks its own extras.
        if ( Global.WSSMSList != null )
            Global.WSSMSList.processSMSAction( intent );
        if ( Global.WSAquaMail != null ) {
            if ( intent.getBooleanExtra( "ViewMail", false ) ) {
                // An item not found from the extras is ignored and nothing starts.
                AquaMail.MailItem item = Global.WSAquaMail.GetItemByID( intent.getExtras() );
                if ( item != null )
                    Global.Context.startActivity( item.CreateStartMailActivityIntent() );
            }
            if ( intent.getBooleanExtra( "SetMailActive", false ) ) {
                // The active item becomes null when the id is not found, yet the source is still
                // flagged and redrawn.
                AquaMail.ActiveItem = Global.WSAquaMail.GetItemByID( intent.getExtras() );
                Global.WSAquaMail.SetNeedsUpdate();
                Global.EventList().NotifyToDraw( "SetMailActive", false, true );
            }
            if ( intent.getBooleanExtra( "CloseMail", false ) ) {
                Global.WSAquaMail.DoAction(intent.getExtras(), "MESSAGE_ACTION_MARK_READ" );
            }
            if ( intent.getBooleanExtra( "DeleteMail", false ) ) {
                Global.WSAquaMail.DoAction(intent.getExtras(), "MESSAGE_ACTION_DELETE" );
            }
        }
        // Hide wins when both flags are set. Show reads Date with a default of zero, the same
        // value Hide stores, so a Show intent without Date ends in the same state as Hide.
        if ( intent.getBooleanExtra( "HideHiddenDayEvent", false )) {
            EventListView.mHiddenEventDayExpanded = 0;
            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw( "HideHiddenDayEvent", true, true );
        }else if ( intent.getBooleanExtra( "ShowHiddenDayEvent", false )) {
            EventListView.mHiddenEventDayExpanded = intent.getLongExtra( "Date", 0 );
            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw( "ShowHiddenDayEvent", true, true );
        }
        if ( intent.getBooleanExtra( "BalanceResetLastChanges", false )) {
            ResetBalance();
        }
        if ( intent.getBooleanExtra( "BalanceAccountExpandToggle", false )) {
            // The account is looked up and flipped while holding the list's lock; its id is read
            // under ACCOUNT_ID with -1 when missing, and an unknown id changes nothing.
            AbsBalanceList list = AbsBalanceList.GetByName( intent.getStringExtra( "BalanceListName" ) );
            synchronized (list)
            {
                AbsBalanceList.BaseAccount account = list.AccountList.get( intent.getLongExtra( "ACCOUNT_ID", -1 ) );
                if ( account != null ) {
                    if ( intent.getBooleanExtra( EXTRA_BALANCE_AT_BOTTOM, false ))
                        account.IsExpandedWidgetBottom = !account.IsExpandedWidgetBottom;
                    else
                        account.IsExpandedWidgetTop = !account.IsExpandedWidgetTop;
                    EventLog.Write( String.format("AccountExpandToggle account=%s, expanded = %b", account.Caption, intent.getBooleanExtra( EXTRA_BALANCE_AT_BOTTOM, false ) ?
                        account.IsExpandedWidgetBottom : account.IsExpandedWidgetTop ));
                    Global.ScrollRemoteFactorySetNeedUpdate();
                    Global.EventList().NotifyToDraw( "AccountExpandToggle", false, true );
                }
            }
        }
        if ( intent.getBooleanExtra( "BalanceAccountSortToggle", false )) {
            AbsBalanceList list = AbsBalanceList.GetByName( intent.getStringExtra( "BalanceListName" ) );
            synchronized (list) {
                // This toggle reads the id under AccountID and acts only on price accounts; the
                // flag it flips belongs to the list, not the account.
                AbsBalanceList.BaseAccount account = list.AccountList.get(intent.getLongExtra("AccountID", -1));
                if (account != null && account.mIsPriceAccount) {
                    list.SortByPriceAlp = !list.SortByPriceAlp;
                    // re-insert the items so the set is sorted by the new order
                    TreeSet<AbsBalanceList.BaseBalance> newList = (TreeSet<AbsBalanceList.BaseBalance>) account.clone();
                    account.clear();
                    account.addAll(new ArrayList<>(newList));
                    EventLog.Write( String.format("AccountSortToggle account=%s, SortByPriceAlp = %b", account.Caption, list.SortByPriceAlp ));
                    Global.ScrollRemoteFactorySetNeedUpdate();
                    Global.EventList().NotifyToDraw( "AccountSortToggle", false, true );
                }
            }
        }
        if ( intent.getBooleanExtra( "SetEventFilterByDefault", false )) {
            Toast.makeText( Global.Context, Global.String( R.string.byDefault ), Toast.LENGTH_SHORT ).show();
            Global.EventListFilter().SetFilterByDefault();
        }
        if ( intent.getBooleanExtra( "WeatherDetails", false )) {
            // CityID defaults to -1; a city that is not found is ignored.
            BalanceBYWeather.City city = Global.Store.WSBalanceBYWeather.GetCityByID( intent.getLongExtra( "CityID", -1 ));
            if ( city != null )
                city.SetLastDetailModeDate();
        }
        if ( intent.getBooleanExtra( "updateEvents", false ) )
            EventList.Update( R.string.userCommand );
        // The tap toggle is independent, but next, previous and current are exclusive in that
        // priority, e.g. both next and prev set only moves forward.
        if ( intent.getBooleanExtra( MonthCalendarView.cExtraTapToggle, false ) )
            Global.WSMonthCalendarView.Toggle();
        if ( intent.getBooleanExtra( MonthCalendarView.EXTRA_CHANGE_MONTH_NEXT, false ) ) {
            Global.WSMonthCalendarView.ChangeMonthToNext();
        } else if ( intent.getBooleanExtra( MonthCalendarView.EXTRA_CHANGE_MONTH_PREV, false ) ) {
            Global.WSMonthCalendarView.ChangeMonthToPrev();
        } else if ( intent.getBooleanExtra( MonthCalendarView.EXTRA_CHANGE_MONTH_CURRENT, false ) )
            Global.WSMonthCalendarView.ChangeMonthToCurrent();
    }

    /**
     * The reset calls come before SetNeedsUpdate, so the rebuilt views already carry the reset
     * values of all three balance sources.
     */
    public static void ResetBalance() {
        Global.Store.WSAnyBalanceList.SetCurrentValueAsReseted();
        Global.Store.WSBalanceByList.SetCurrentValueAsReseted();
        Global.GetWebLoadAccountList().SetCurrentValueAsReseted();
        ContextMenu.GoHome( null );
        Global.Store.WSAnyBalanceList.SetNeedsUpdate();
        Global.Store.WSBalanceByList.SetNeedsUpdate();
        Global.GetWebLoadAccountList().SetNeedsUpdate();
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "BalanceResetLastChanges", false, true );
    }
    /**
     * Hides one item in the given list, yet marks all three balance sources for rebuild before
     * redrawing.
     */
    public static void HideBalance( AbsBalanceList list, AbsBalanceList.BaseBalance item ) {
        list.hideBalance( item );
        ContextMenu.GoHome( null );
        Global.Store.WSAnyBalanceList.SetNeedsUpdate();
        Global.Store.WSBalanceByList.SetNeedsUpdate();
        Global.GetWebLoadAccountList().SetNeedsUpdate();
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "HideBalance", false, true );
    }

}
