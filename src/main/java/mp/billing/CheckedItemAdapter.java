/*
 * Backs a single-choice list whose rows show an item in black and, when present, its description
 * on a smaller green second line, both rendered from HTML. Rows come from the items array, and
 * descriptions is read at the same position but may be shorter. Each row view carries a ViewHolder
 * remembering the text it last showed, so a recycled view is re-rendered only when its content
 * differs.
 */
package mp.billing;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * 用于显示html格式的单选列表
 */
public final class CheckedItemAdapter extends BaseAdapter {
    static final class ViewHolder {
        public String label; // 名称
        public String detail; // 描述
    }

    private Context context;
    private LayoutInflater inflater;
    private String[] items;
    private String[] descriptions;

    public CheckedItemAdapter(Context context, String[] items, String[] descriptions) {
        super();
        this.items = items;
        this.descriptions = descriptions;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return items.length;
    }

    @Override
    public final Object getItem(int position) {
        return items[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h; // h用来保存上次显示的字符串
        CheckedTextView v;
        // A recycled view without a ViewHolder tag is not reused; a fresh row is inflated and
        // styled with padding converted by LocalizedStrings.toPixels and 18 dip text.
        if (convertView == null || convertView.getTag() == null) {
            v = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            int paddingH, paddingV;
            paddingH = LocalizedStrings.toPixels(context, 9);
            paddingV = LocalizedStrings.toPixels(context, 6);
            v.setPadding(paddingH, paddingV, paddingH, paddingV);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            h = new ViewHolder();
            v.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
            v = (CheckedTextView) convertView;
        }

        String item = null;
        String description = null;
        if (position >= 0 && position < items.length) {
            item = items[position];
        }
        // Positions beyond descriptions get a null description; with three items and two
        // descriptions, the third row shows its item alone.
        if (position >= 0 && position < descriptions.length) {
            description = descriptions[position];
        }

        // TextUtils.equals treats two nulls as equal, so an unchanged row skips the HTML parsing
        // and setText call.
        if (!TextUtils.equals(item, h.label) || !TextUtils.equals(description, h.detail)) {
            // Both null and empty descriptions take the one-line format.
            if (TextUtils.isEmpty(description)) {
                v.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font>", item)));
            } else {
                v.setText(Html.fromHtml(String.format(
                        "<font color='#000000'>%s</font><br>" + "<small><font color='#006010'>%s</small></font>", item,
                        description)));
            }

            h.label = item;
            h.detail = description;
        }
        return v;
    }

}
