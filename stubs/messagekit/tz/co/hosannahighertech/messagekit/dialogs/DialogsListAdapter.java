/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.dialogs;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.commons.models.IDialog;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

/** One row a conversation: its picture, name, last message, date and unread count. */
public class DialogsListAdapter<DIALOG extends IDialog> extends BaseAdapter {

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    private final ImageLoader imageLoader;
    private final List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> clickListener;
    private OnDialogLongClickListener<DIALOG> longClickListener;
    private DateFormatter.Formatter datesFormatter;

    public DialogsListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        clickListener = listener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> listener) {
        longClickListener = listener;
    }

    public void setDatesFormatter(DateFormatter.Formatter formatter) {
        datesFormatter = formatter;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<DIALOG> dialogs) {
        items.clear();
        items.addAll(dialogs);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DIALOG getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a new row in code on every call and ignores convertView, so no row is reused. The
     * library's adapter is a RecyclerView adapter instead, whose view holders inflate a layout and
     * are recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DIALOG dialog = items.get(position);
        float dp = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (8 * dp), (int) (8 * dp), (int) (8 * dp), (int) (8 * dp));
        ImageView avatar = new ImageView(parent.getContext());
        row.addView(avatar, (int) (48 * dp), (int) (48 * dp));
        if (imageLoader != null) imageLoader.loadImage(avatar, dialog.getDialogPhoto(), null);

        LinearLayout texts = new LinearLayout(parent.getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding((int) (8 * dp), 0, (int) (8 * dp), 0);
        TextView name = new TextView(parent.getContext());
        name.setText(dialog.getDialogName());
        name.setTypeface(null, dialog.getUnreadCount() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        name.setTextSize(16);
        texts.addView(name);
        TextView last = new TextView(parent.getContext());
        last.setSingleLine(true);
        if (dialog.getLastMessage() != null) last.setText(dialog.getLastMessage().getText());
        texts.addView(last);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout side = new LinearLayout(parent.getContext());
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.END);
        TextView date = new TextView(parent.getContext());
        if (dialog.getLastMessage() != null && dialog.getLastMessage().getCreatedAt() != null)
            date.setText(datesFormatter != null ? datesFormatter.format(dialog.getLastMessage().getCreatedAt())
                    : DateFormatter.format(dialog.getLastMessage().getCreatedAt(), DateFormatter.Template.TIME));
        side.addView(date);
        if (dialog.getUnreadCount() > 0) {
            TextView unread = new TextView(parent.getContext());
            unread.setText(String.valueOf(dialog.getUnreadCount()));
            unread.setTypeface(null, Typeface.BOLD);
            side.addView(unread);
        }
        row.addView(side);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onDialogClick(dialog);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) longClickListener.onDialogLongClick(dialog);
                return longClickListener != null;
            }
        });
        return row;
    }
}
