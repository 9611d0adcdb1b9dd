/*
 * Builds widget rows and context-menu checkboxes for up to two shopping lists kept by an external
 * list app and read through content URIs. Shopper lazily creates one LazyShopper and one DrShopper
 * and returns the same instance on later calls. Base holds the shared logic, while subclasses
 * supply the list-content URI, the list title and each item's text. A list's ID is stored as a
 * string in Global.Prefs_2 under KeyShopperList plus "1" or "2", and its visibility flag under
 * KeyShowShopperList plus the same suffix.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

final class Shopper {
	private static LazyShopper LazyShopperInstance;
	private static DrShopper DrShopperInstance;

	public static LazyShopper GetLazyShopper() {
		if ( LazyShopperInstance == null)
			LazyShopperInstance = new LazyShopper( );
		return LazyShopperInstance;
	}

	public static DrShopper GetDrShopper() {
		if ( DrShopperInstance == null)
			DrShopperInstance = new DrShopper( );
		return DrShopperInstance;
	}
	
	/**
	 * The constructor arguments name the external app's components, preference keys and messages,
	 * so a subclass passes its constants and implements the three abstract lookups.
	 */
	public abstract static class Base extends WidgetSource {
		private String PackageName, ShowListClassName, AddListItemClassName, KeyShowShopperList, Caption, MessageShopperAppNotInstalled, ExtraIDName;
		/**
		 * Parsed once; IsAppInstalled queries it to detect the external app.
		 */
		Uri ShopperListsUri;
		String KeyShopperList, KeyEventListWidgetShowShopper;

		Base(final String name, final String shopperListsUri, final String packageName, final String showListClassName,
					final String addListItemClassName, final String keyEventListWidgetShowShopper, final String keyShopperList, final String keyShowShopperList,
					final String messageShopperAppNotInstalled, final String extraIDName ) {
			super( name );
			ShopperListsUri = Uri.parse( shopperListsUri );
			PackageName = packageName;
			ShowListClassName = showListClassName;
			AddListItemClassName = addListItemClassName;
			KeyEventListWidgetShowShopper = keyEventListWidgetShowShopper;
			KeyShowShopperList = keyShowShopperList;
			KeyShopperList = keyShopperList;
			Caption = name;
			MessageShopperAppNotInstalled = messageShopperAppNotInstalled;
			ExtraIDName = extraIDName;
		}

		@Override
		public RemoteViews CreateRemoteViews( WidgetSource.WidgetType type ) {
			// The container is returned even when empty, that is when the source or both lists are
			// switched off.
			RemoteViews remoteViewsRoot = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_inner );
        	if ( IsShow() ) {
       			if ( IsShowList1() )
       				remoteViewsRoot.addView( R.id.layoutVerticalRootInner, CreateRemoteViewsForList( KeyShopperList + "1", type, null ) );
    			if ( IsShowList2() )
    				remoteViewsRoot.addView( R.id.layoutVerticalRootInner, CreateRemoteViewsForList( KeyShopperList + "2", type, null ) );
        	}
			return remoteViewsRoot;
		}

		boolean IsShowList2() {
			return Global.GetPref( KeyShowShopperList + "2", false );
		}

		boolean IsShowList1() {
			return Global.GetPref( KeyShowShopperList + "1", false );
		}

		boolean IsShow() {
			return Global.GetPref( KeyEventListWidgetShowShopper, false );
		}
		
		/**
		 * Row text is caption and title plus the item summary, a not-found message when the ID is
		 * -1 or has no title, or the not-installed message when the lists URI gives no cursor;
		 * click intents are attached only when the app is present.
		 */
		public RemoteViews CreateRemoteViewsForList(final String keyList, final WidgetType type, final ScrollRemoteViewsFactory.ScrollItem scrollItem ) {
			boolean showType = Global.GetPref( "showShopperType", true );
			final RemoteViews res = Widget.RemoteViews( R.layout.widget_shop_list, R.layout.widget_shop_list_sh );
			String s = "";
			if ( IsAppInstalled() ) {
				// The default "-1" means no list chosen; Long.decode also accepts hex such as
				// "0x1F".
				final long iID = Long.decode( Global.Prefs_2.getString( keyList, "-1" ) );
				if (iID != -1) {
					final String listTitle = GetListTitle( iID );
					if ( listTitle != null ) {
						if ( showType )
							s = Caption + " - " + listTitle;
						else
							s = listTitle;
						// Example: caption "X", title "Week" and items milk and bread give "X -
						// Week: milk, bread".
						s += ": " + GetContent( iID );
					}
					else
						s = Caption + " - " + Global.Context.getString( R.string.shopListIDNotFound );
				}
				else
					s = Caption + " - " + Global.Context.getString( R.string.shopListIDNotFound );
				Intent intentShowList = new Intent();
				intentShowList.setComponent( new ComponentName( PackageName, ShowListClassName ) );
				intentShowList.setAction( "showShopList" );
				// Even an ID of -1 is put into both intents.
				intentShowList.putExtra( ExtraIDName, iID );
				Widget.SetPendingIntentFlag( intentShowList );
				Widget.SetOnClick( res, R.id.shopListContent, intentShowList, scrollItem );

				Intent intentAddItem = new Intent();
				Widget.SetPendingIntentFlag( intentAddItem );
				intentAddItem.setComponent( new ComponentName( PackageName, AddListItemClassName ) );
				intentAddItem.putExtra( ExtraIDName, iID );
				intentAddItem.setAction( "showAddShopItem" );
				Widget.SetOnClick( res, R.id.shopListAddItem, intentAddItem, scrollItem );
			} else
				s = MessageShopperAppNotInstalled;

			Widget.SetupTextView( s, res, R.id.shopListContent, Global.GetMainFontSize( null ), false );
			// Only the home-screen widget may wrap; other widget types force a single line.
			if ( type != WidgetType.Home )
				res.setBoolean( R.id.shopListContent, "setSingleLine", true );

			return res;
		}

		boolean IsAppInstalled() {
			// A non-null cursor counts as installed; it is closed at once because only its
			// existence matters.
			final Cursor cursor = EventList.GetCursor( ShopperListsUri, null, null, null, null, true );
			if ( cursor != null ) {
				EventList.CloseCursor( cursor );
				return true;
			}
			return false;
		}

		abstract Uri GetListContentUri(final long listID);
		abstract String GetListTitle(final long iID);
		abstract String GetItemContent( final Cursor cursor );

		/**
		 * Joins trimmed non-empty items with ", "; a shopListContentMaxItems of 0 means no limit.
		 * Example: limit 2 and items a, b, c: nCount reaches 3 on c, the loop breaks, and since 2
		 * < 3 the result is "a, b...". With exactly two items nCount stays 2, so no "..." is
		 * added.
		 */
		private String GetContent(final long iID) {
			final StringBuilder sb = new StringBuilder();
			int nCount = 0;
			final Cursor cursor = EventList.GetCursor( GetListContentUri(iID), null, null, null, null, true );
			if ( cursor != null ) {
				final int nMaxItemCount = Global.GetPrefStringAsInt( "shopListContentMaxItems", 0 );
				while ( cursor.moveToNext() ) {
					final String item = GetItemContent( cursor ).trim();
					if ( item.length() <= 0 )
						continue;
					if ( nMaxItemCount >= ++nCount || nMaxItemCount == 0 )
						sb.append( item + ", " );
					else
						break;
				}
				EventList.CloseCursor( cursor );
				String str = sb.toString();
				// Drops the trailing ", "; the guard leaves an empty result untouched.
				if ( str.length() >= 2 )
					str = str.substring( 0, str.length() - 2 );
				return nMaxItemCount < nCount && nMaxItemCount > 0 ? str + "..." : str;
			}
			else
				return "";
		}

		/**
		 * Nothing is added when contextMenuShowShoppingList is off; when the source itself is
		 * hidden an empty row is added.
		 */
		public void AddViewToContextMenu( final LinearLayout layoutCommon, final ContextMenu contextMenu ) {
			if ( !Global.GetPref( "contextMenuShowShoppingList", true ) )
				return;
			final Boolean isShow = IsShow();
			final LinearLayout layout = new LinearLayout( Global.Context );
			layoutCommon.addView( layout );
			layout.setOrientation( LinearLayout.HORIZONTAL );
			if ( isShow ) {
				AddViewToContextMenuForList( layout, contextMenu, "1" );
				AddViewToContextMenuForList( layout, contextMenu, "2" );
			}
		}

		private void AddViewToContextMenuForList( final LinearLayout layout, final ContextMenu contextMenuActivity, final String index ) {

			Boolean isShow = Global.GetPref( KeyShowShopperList + index, false );
			long id = Long.parseLong( Global.Prefs_2.getString( KeyShopperList + index, "-1" ) );
			if ( id != -1 ) {
				// A list with no stored ID gets no checkbox.
				CheckBox cb = Event.AddCheckBox( layout, null, GetListTitle( id ) );
				cb.setChecked( isShow );
				cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				   public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
						// Toggling closes the menu and goes home, then saves the flag, marks this
						// source and the scroll factory stale and redraws all widgets.
						contextMenuActivity.finish();
						ContextMenu.GoHome( contextMenuActivity );
						Global.SetPrefAsync( KeyShowShopperList + index, isChecked );
						SetNeedsUpdate();
						Global.ScrollRemoteFactorySetNeedUpdate();
						Widget.DrawAllWidgets( Widget.When.OnlyWhenScreenOn, "Shopper.cbList1.onCheckedChanged", false );
					}
				} );
			}
		}
	}
}
