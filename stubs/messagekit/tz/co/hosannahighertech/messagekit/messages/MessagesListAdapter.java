/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.messages;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

/**
 * Holds the messages newest first and shows them oldest first: the sender's own on the right,
 * others on the left with their name, a date header where the day changes. With selection mode a
 * long press selects a message, and taps then toggle the selection.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends BaseAdapter {

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    private final String senderId;
    private final List<MESSAGE> items = new ArrayList<>();
    private final ArrayList<MESSAGE> selected = new ArrayList<>();
    private SelectionListener selectionListener;
    private DateFormatter.Formatter dateHeadersFormatter;

    /**
     * The imageLoader argument is dropped, so no avatars appear in the rows, unlike the library,
     * which loads the senders' avatars of incoming messages through it.
     */
    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
    }

    public void enableSelectionMode(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * The listener is ignored, so onLoadMore is never called, unlike the library, which calls it
     * as the list is scrolled toward its oldest loaded message.
     */
    public void setLoadMoreListener(OnLoadMoreListener listener) {
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        dateHeadersFormatter = formatter;
    }

    /** Adds the newest message. */
    public void addToStart(MESSAGE message, boolean scroll) {
        // The scroll flag is ignored here, unlike the library, which scrolls the list to the new
        // message when the flag is true.
        items.add(0, message);
        notifyDataSetChanged();
    }

    /** Adds older messages, given newest first (or oldest first with reverse). */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) Collections.reverse(older);
        items.addAll(older);
        notifyDataSetChanged();
    }

    public void deleteById(String id) {
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).getId().equals(id)) {
                selected.remove(items.remove(i));
            }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        selected.clear();
        notifyDataSetChanged();
    }

    public ArrayList<MESSAGE> getSelectedMessages() {
        return new ArrayList<>(selected);
    }

    public void deleteSelectedMessages() {
        items.removeAll(selected);
        selected.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Position 0 is the oldest message. */
    @Override
    public MESSAGE getItem(int position) {
        return items.get(items.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void toggle(MESSAGE message) {
        if (!selected.remove(message)) selected.add(message);
        notifyDataSetChanged();
        selectionListener.onSelectionChanged(selected.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MESSAGE message = getItem(position);
        boolean mine = message.getUser() != null && senderId.equals(message.getUser().getId());
        float dp = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));

        Date created = message.getCreatedAt();
        Date before = position > 0 ? getItem(position - 1).getCreatedAt() : null;
        if (created != null && (before == null || !DateFormatter.format(before, DateFormatter.Template.STRING_DAY_MONTH_YEAR)
                .equals(DateFormatter.format(created, DateFormatter.Template.STRING_DAY_MONTH_YEAR)))) {
            TextView header = new TextView(parent.getContext());
            header.setGravity(Gravity.CENTER);
            header.setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(created)
                    : DateFormatter.format(created, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            row.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView bubble = new TextView(parent.getContext());
        String who = mine || message.getUser() == null ? "" : message.getUser().getName() + "\n";
        bubble.setText(who + message.getText() + "\n" + DateFormatter.format(created, DateFormatter.Template.TIME));
        bubble.setPadding((int) (10 * dp), (int) (6 * dp), (int) (10 * dp), (int) (6 * dp));
        bubble.setTextColor(mine ? Color.WHITE : Color.BLACK);
        bubble.setBackgroundColor(selected.contains(message) ? Color.parseColor("#FFB300")
                : mine ? Color.parseColor("#1565C0") : Color.parseColor("#E0E0E0"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = mine ? Gravity.END : Gravity.START;
        row.addView(bubble, lp);

        if (selectionListener != null) {
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggle(message);
                    return true;
                }
            });
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.isEmpty()) toggle(message);
                }
            });
        }
        return row;
    }
}
