/*
 * Defines a table row for a stored push message, tagged with a type, a read flag and the owning
 * username.
 */
package com.syrifen.push.table;

import com.orm.dsl.Table;

@Table
public class Message
{
    /**
     * Values given to type by setTitle.
     */
    public static final String TYPE_NOTICE = "notice";
    public static final String TYPE_MESSAGE = "message";

    String text;

    String title;

    String iconURL;

    String dateTime;

    long timestamp;

    String linkURL;

    String type;

    // 是否已读
    boolean read;

    //所属用户
    String username;

    public void setTitle (String title)
    {
        this.title = title;
        // Title "公告" (notice) sets type to notice and "消息" (message) sets it to message; any other
        // title leaves type at its previous value, null on a new object.
        if ("公告".equals(title))
        {
            type = TYPE_NOTICE;
        }
        else if ("消息".equals(title))
        {
            type = TYPE_MESSAGE;
        }
    }

    public void setText (String text)
    {
        this.text = text;
    }

    public void setTimestamp (long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimestamp ()
    {
        return timestamp;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    public boolean getRead()
    {
        return read;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
}
