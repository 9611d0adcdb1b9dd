package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A dialog of check boxes, one per row that PopulateList adds, each tagged with its ID. The IDs of
 * the checked ones are stored joined by the separator under the preference key. With "all" in use,
 * an extra check box stores a boolean under KeyAll; while it is set every ID counts as selected.
 */
public abstract class ListSelectPreference extends DialogPreference {
	protected String KeyAll;
	private final char mSeparator;
	private final boolean mWithAll;
	private CheckBox mCheckAll = null;
	private LinearLayout mList = null;

	/**
	 * An empty keySel keeps the key from the XML attributes. withAll adds the "all" check box.
	 */
	public ListSelectPreference( Context context, String keySel, String keyAll, char separator, boolean withAll, AttributeSet attrs ) {
		super( context, attrs );
		if ( !TextUtils.isEmpty( keySel ) )
			setKey( keySel );
		KeyAll = keyAll;
		mSeparator = separator;
		mWithAll = withAll;
	}

	protected abstract void PopulateList( ViewGroup layout );

	@Override
	protected View onCreateDialogView() {
		ScrollView scroll = new ScrollView( getContext() );
		LinearLayout layout = new LinearLayout( getContext() );
		layout.setOrientation( LinearLayout.VERTICAL );
		scroll.addView( layout );
		if ( mWithAll ) {
			mCheckAll = Event.AddCheckBox( layout, null, getContext().getString( R.string.all ) );
			mCheckAll.setChecked( GetIsAll( KeyAll ) );
			mCheckAll.setOnCheckedChangeListener( ( v, isChecked ) -> SetListEnabled( !isChecked ) );
		}
		mList = new LinearLayout( getContext() );
		mList.setOrientation( LinearLayout.VERTICAL );
		layout.addView( mList );
		PopulateList( mList );
		SetListEnabled( mCheckAll == null || !mCheckAll.isChecked() );
		return scroll;
	}

	private void SetListEnabled( boolean enabled ) {
		for ( int i = 0; i < mList.getChildCount(); i++ )
			mList.getChildAt( i ).setEnabled( enabled );
	}

	/**
	 * Adds a check box for the cursor's current row, checked when its ID is stored under key.
	 */
	protected void AddListCheckBox( String idCol, String nameCol, ViewGroup layout, Cursor cursor, String key ) {
		final String id = cursor.getString( cursor.getColumnIndex( idCol ) );
		final CheckBox check = Event.AddCheckBox( layout, null, cursor.getString( cursor.getColumnIndex( nameCol ) ) );
		check.setTag( id );
		for ( String s : GetSplitter( key, mSeparator ) )
			if ( s.equals( id ) )
				check.setChecked( true );
	}

	@Override
	protected void onDialogClosed( boolean positiveResult ) {
		super.onDialogClosed( positiveResult );
		if ( !positiveResult )
			return;
		ArrayList<Object> ids = new ArrayList<>();
		for ( int i = 0; i < mList.getChildCount(); i++ ) {
			View v = mList.getChildAt( i );
			if ( v instanceof CheckBox && ( (CheckBox) v ).isChecked() && v.getTag() != null )
				ids.add( v.getTag() );
		}
		if ( mCheckAll != null )
			getEditor().putBoolean( KeyAll, mCheckAll.isChecked() ).apply();
		persistString( TextUtils.join( String.valueOf( mSeparator ), ids ) );
	}

	/**
	 * Splits the value stored under key, e.g. "3_7" with '_' gives "3" and "7".
	 */
	public static TextUtils.SimpleStringSplitter GetSplitter( String key, char separator ) {
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter( separator );
		splitter.setString( Global.GetPrefString( key ) );
		return splitter;
	}

	/**
	 * Unset means all.
	 */
	public static boolean GetIsAll( String keyAll ) {
		return Global.GetPref( keyAll, true );
	}

	/**
	 * The stored IDs joined with ", ", as for an SQL IN list.
	 */
	public static String GetIDList( String key, char separator ) {
		return TextUtils.join( ", ", GetSplitter( key, separator ) );
	}

	public static boolean IsIDInList( long id, String key, String keyAll, char separator, boolean withAll ) {
		return IsIDInList( String.valueOf( id ), key, keyAll, separator, withAll );
	}

	/**
	 * With withAll the "all" flag under keyAll selects every ID.
	 */
	public static boolean IsIDInList( String id, String key, String keyAll, char separator, boolean withAll ) {
		if ( withAll && GetIsAll( keyAll ) )
			return true;
		for ( String s : GetSplitter( key, separator ) )
			if ( s.equals( id ) )
				return true;
		return false;
	}
}
