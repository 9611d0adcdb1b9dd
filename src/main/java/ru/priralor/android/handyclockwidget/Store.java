/*
 * A serializable holder for one instance of each widget data source. A newly constructed Store
 * creates every source, so none of its fields is null.
 */
package ru.priralor.android.handyclockwidget;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Store implements Serializable {
	
	Transport Transport;
	EventList EventList;
	BalanceBYWeather WSBalanceBYWeather;
	public AnyBalanceList WSAnyBalanceList;
	public BalanceByList WSBalanceByList;
	BalanceByDoc BalanceByDoc;
	BalanceByDiary BalanceByDiary;
	EventListFilter EventListFilter;
	BalanceByTV BalanceByTV;
	
	public Store() {
		Transport = null;
		EventList = null;
		WSBalanceBYWeather = null;
		WSAnyBalanceList = null;
		WSBalanceByList = null;
		BalanceByDoc = null;
		BalanceByDiary = null;
		EventListFilter = null;
		BalanceByTV = null;
		WSBalanceBYWeather = new BalanceBYWeather();
		Transport = new Transport( true );
		WSAnyBalanceList = new AnyBalanceList();
		WSBalanceByList = new BalanceByList();
		EventList = new EventList();
		BalanceByDoc = new BalanceByDoc();
		BalanceByDiary = new BalanceByDiary();
		EventListFilter = new EventListFilter();
		BalanceByTV = new BalanceByTV();
	}
	
	/**
	 * Only default field reading is done. Because Store is Serializable, its constructor does not
	 * run on deserialization, so every field comes from the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
