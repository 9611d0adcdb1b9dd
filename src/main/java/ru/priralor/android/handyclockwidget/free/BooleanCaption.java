/*
 * Holds a mutable boolean, with shared Yes and No instances; the no-argument constructor starts at
 * false.
 */
package ru.priralor.android.handyclockwidget.free;

class BooleanCaption {
	boolean mValue;
	final static BooleanCaption Yes = new BooleanCaption( true );
	final static BooleanCaption No = new BooleanCaption( false );
	
	public BooleanCaption(boolean value ) {
		mValue = value;
	}
	public BooleanCaption() {
		mValue = false;
	}
}
