/*
 * Preference where the user picks which balance values are shown, filling its list from the
 * store's balance list. Selected IDs are saved as one semicolon-separated string under
 * cKeySelectedLists, with an all-values flag under cKeyAllLists. The static helpers read these
 * keys so balances can check their selection without an instance.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class AnyBalanceValueSelectPreference extends ListSelectPreference {
  final static String cKeySelectedLists = "selectedAnyBalanceValues";
  private final static String cKeyAllLists = "allAnyBalanceValues";
  private final static char cSeparator = ';';
  
  public AnyBalanceValueSelectPreference(Context context,
      AttributeSet attrs) {
    super( context, cKeySelectedLists, cKeyAllLists, cSeparator, true, attrs );
    setKey( cKeySelectedLists );
    
  }

  @Override
  protected void PopulateList( ViewGroup aPreferenceLayout ) {
    AbsBalanceList.PopulateList( Global.Store.WSAnyBalanceList, aPreferenceLayout, cKeySelectedLists, cSeparator );
  }

  static boolean GetIsAll() { return GetIsAll( cKeyAllLists ); }
  protected static String GetIDList() { return GetIDList( cKeySelectedLists, cSeparator ); }
  static boolean IsIDInList( String aID ) { return IsIDInList( aID, cKeySelectedLists, cKeyAllLists, cSeparator, true ); } 
  
}
