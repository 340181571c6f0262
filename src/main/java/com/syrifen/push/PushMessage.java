/*
 * Holds one push message filled from a string map whose keys are "text", "title", "iconURL" and
 * "timestamp".
 */
package com.syrifen.push;

import java.util.Map;

public class PushMessage
{
    private String text;
    private String title;
    private String iconURL;
    private long timestamp;

    public String getTitle ()
    {
        return title;
    }

    public String getText ()
    {
        return text;
    }

    public String getIconURL ()
    {
        return iconURL;
    }

    public void setFromMap (Map<String, String> map)
    {
        text = map.get("text");
        title = map.get("title");
        iconURL = map.get("iconURL");
        String timeString = map.get("timestamp");
        // A missing timestamp keeps the previous value; a non-numeric one throws
        // NumberFormatException.
        if (timeString != null)
        {
            timestamp = Long.parseLong(timeString);
        }
    }

    public long getTimestamp ()
    {
        return timestamp;
    }
}
