package at.ac.valvorix.commons.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.IdRes;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row i shows text i with drawable i from the typed array.
 */
public class TextIconAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final String[] texts;
    private final TypedArray drawables;
    private final int layoutResId;
    
    private static final Logger log = LoggerFactory.getLogger(TextIconAdapter.class);

    public TextIconAdapter(Context context, int layoutResId, String[] texts,
            TypedArray imageIds) {
        // Equal lengths keep every position valid for both arrays. A mismatch throws
        // IllegalArgumentException.
        if (texts.length != imageIds.length()) {
            throw new IllegalArgumentException(
                    "Provided different numbers of text and drawable items! Text: " + Arrays.asList(texts)
                            + " drawables ids: " + Arrays.asList(imageIds.getResources()));
        }

        mInflater = LayoutInflater.from(context);
        this.texts = texts;
        drawables = imageIds;
        this.layoutResId = layoutResId;
    }

    public int getCount() {
        return texts.length;
    }

    public Object getItem(int position) {
        // The item is the position itself, not the text.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls to findViewById() on each row.
        if (convertView == null) {
            log.debug("Inflating convertView");
            // With a null parent, the layout params on the inflated root are not applied.
            convertView = mInflater.inflate(layoutResId, null);

            // Creates a ViewHolder and store references to the two children
            // views
            holder = new ViewHolder();
            // The layout must contain views with the text and icon ids of IdRes.
            // Without them the holder fields are null and binding throws.
            holder.textView = (TextView)convertView.findViewById(IdRes.text);
            holder.iconView = (ImageView)convertView.findViewById(IdRes.icon);

            convertView.setTag(holder);
        } else {
            log.debug("using holder");
            // Get the ViewHolder back to get fast access to the TextView and
            // the ImageView.
            holder = (ViewHolder)convertView.getTag();
        }

        holder.textView.setText(texts[position]);
        // The drawable is loaded again on each bind. getDrawable returns null for an entry that is
        // not defined.
        holder.iconView.setImageDrawable(drawables.getDrawable(position));

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView iconView;
    }
}
