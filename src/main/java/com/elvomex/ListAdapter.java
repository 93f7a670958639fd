/*
 * Turns a list of Item objects into RecyclerView rows. onCreateViewHolder inflates list_row,
 * ItemViewHolder looks up its child views once per row view, and onBindViewHolder copies one
 * Item's fields into them whenever a row is shown or reused. The adapter keeps the caller's list
 * itself, so removeItem changes that same list and then tells the RecyclerView which row went.
 */
package com.elvomex;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows one row per Item: name, description, thumbnail, its colour as the row's background, and its upload
 * status as HTML whose links can be followed.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemViewHolder> {

    private Context context;
    /**
     * Not copied: other changes the owner makes reach the screen only once the adapter is notified
     * of them.
     */
    private List<Item> list;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView name, description, uploadstatus;
        public ImageView thumbnail;
        // The part that slides over the row's background when it is swiped.
        public RelativeLayout viewForeground;

        public ItemViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.description);
            uploadstatus = view.findViewById(R.id.uploadstatus);
            thumbnail = view.findViewById(R.id.thumbnail);
            viewForeground = view.findViewById(R.id.view_foreground);
            // Without LinkMovementMethod, the links that fromHtml makes in the status would show
            // but not respond to taps.
            uploadstatus.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public ListAdapter(Context context, List<Item> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Item item = list.get(position);
        holder.name.setText(item.name);
        holder.description.setText(item.description);
        // A null status sets empty text, so a reused row does not keep the status of the item it
        // showed before.
        holder.uploadstatus.setText(item.uploadstatus == null ? "" :
                HtmlCompat.fromHtml(item.uploadstatus, HtmlCompat.FROM_HTML_MODE_LEGACY));
        holder.thumbnail.setImageBitmap(item.thumbnail);
        holder.viewForeground.setBackgroundColor(item.color);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void removeItem(int position) {
        // The list must shrink before notifyItemRemoved, because RecyclerView checks the new item
        // count against the change; an out-of-range position throws here, before any notice is
        // sent.
        list.remove(position);
        notifyItemRemoved(position);
    }
}
