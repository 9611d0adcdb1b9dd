/*
 * Plain holder with public fields for a response code, response headers (initially an empty map),
 * content, error text and debug text.
 */
package ru.priralor.android.handyclockwidget.free;

import java.util.HashMap;

public class RequestResult
{
    public String mDebugText;
    public HashMap<String, String> mResponseHeaders = new HashMap<>();
    public int mResponseCode;
    public String mContent;
    public String mErrorText;
}
