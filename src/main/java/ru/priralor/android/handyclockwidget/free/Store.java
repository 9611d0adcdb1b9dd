/*
 * Serializable holder whose constructor creates one each of the event list, filter, transport and
 * balance data sources. Deserialization calls defaultReadObject, so fields, the final Transport
 * included, come from the stream rather than from the constructor.
 */
package ru.priralor.android.handyclockwidget.free;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Store implements Serializable {
	EventList EventList = null;
	public BalanceBYWeather WSBalanceBYWeather = null;
	public AnyBalanceList WSAnyBalanceList = null;
	public BalanceByList WSBalanceByList = null;
	public BalanceByDoc BalanceByDoc = null;
	public BalanceByDiary BalanceByDiary = null;
	EventListFilter EventListFilter = null;
	BalanceByTV BalanceByTV = null;
	final Transport Transport;

	public Store() {
		WSBalanceBYWeather = new BalanceBYWeather();
		Transport = new Transport( true );
		WSAnyBalanceList = new AnyBalanceList();
		WSBalanceByList = new BalanceByList();
		EventList = new ru.priralor.android.handyclockwidget.free.EventList();
		BalanceByDoc = new BalanceByDoc();
		BalanceByDiary = new BalanceByDiary();
		EventListFilter = new EventListFilter();
		BalanceByTV = new BalanceByTV();
	}

	private void readObject( final ObjectInputStream in )
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
