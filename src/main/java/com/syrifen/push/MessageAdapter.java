/*
 * Feeds a list widget with push messages, inflating the given row layout only when no recycled
 * view is offered and caching its four child views in a ViewHolder tag. Each row shows title,
 * text, a short date-time and an icon. The icon starts as the default logo and is swapped for the
 * downloaded bitmap by PushImageListener only if the row still wants that URL. The message list is
 * held by reference and may be replaced through setMessages.
 */
package com.syrifen.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrifen.jilintong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends BaseAdapter
{
    DisplayImageOptions imageOptions;

    View.OnClickListener clickListener =  new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            Object tag = v.getTag();
            if (tag instanceof String)
            {
            }
        }
    };

    private Context context;
    private int layoutResId;

    List<PushMessage> messages;

    public MessageAdapter (Context context, int layoutResId, List<PushMessage> messages)
    {
        // Downloaded icons are cached in memory and on disk, so rows scrolled back into view reuse
        // them instead of downloading again.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        this.context = context;
        this.layoutResId = layoutResId;
        this.messages = messages;
    }

    @Override
    public int getCount ()
    {
        // A null list counts as empty, so the widget shows no rows.
        return messages == null ? 0 : messages.size();
    }

    public PushMessage getMessage (int position)
    {
        // With a non-null list, an out-of-range position throws from List.get rather than
        // returning null.
        return messages == null ? null : messages.get(position);
    }

    @Override
    public Object getItem (int position)
    {
        return getMessage(position);
    }

    @Override
    public long getItemId (int position)
    {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {

        ViewHolder holder;

        // A recycled view already carries its holder in the tag set below, so findViewById runs
        // once per inflated row.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.contentView = convertView.findViewById(R.id.content);
            holder.dateTimeView = convertView.findViewById(R.id.date_time);
            holder.imageView = convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, getMessage(position));

        return convertView;
    }

    public static String formatTime (long timestamp)
    {
        // The pattern gives two-digit month and day plus 24-hour time with no year, in the
        // device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(timestamp));
    }

    private void bindView (ViewHolder holder, PushMessage message)
    {
        holder.titleView.setText(message.getTitle());
        holder.contentView.setText(message.getText());
        // A timestamp of zero or less, such as one never set, leaves the date blank.
        if (message.getTimestamp() > 0)
        {
            holder.dateTimeView.setText(formatTime(message.getTimestamp()));
        }
        else
        {
            holder.dateTimeView.setText("");
        }
        String iconURL = message.getIconURL();
        // The tag records which URL this possibly recycled view now expects, so a late download
        // started for an earlier row is ignored.
        holder.imageView.setTag(iconURL);
        if (! TextUtils.isEmpty(iconURL))
        {
            // The default logo is set first so a reused row never shows the previous row's icon
            // while loading.
            holder.imageView.setImageResource(R.drawable.logo2);
            ImageLoader.getInstance().loadImage(iconURL, imageOptions, new PushImageListener(holder.imageView));
        }
        else
        {
            holder.imageView.setImageResource(R.drawable.logo2);
        }
    }

    public void setMessages (List<PushMessage> messages)
    {
        // Does not notify the widget; notifyDataSetChanged must follow for rows to refresh.
        this.messages = messages;
    }

    private static class ViewHolder
    {
        TextView titleView;
        TextView contentView;
        TextView dateTimeView;
        ImageView imageView;
    }

    private static class PushImageListener extends SimpleImageLoadingListener
    {
        ImageView imageView;

        PushImageListener (ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage)
        {
            // Runs the parent handling first, then shows the bitmap; a null view, or one now bound
            // to another icon, is skipped.
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (imageView != null && imageView.getTag() != null && imageView.getTag().equals(imageUri))
            {
                imageView.setImageBitmap(loadedImage);
            }
        }
    }
}
