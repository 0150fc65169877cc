/*
 * Shows Profile items as list rows with a name, an icon and a description. getView inflates a row
 * layout only when no recycled row is given. It keeps the row's views in a ResultViewHolder stored
 * as the row's tag, so recycled rows are refilled without new view lookups.
 */
package app.results;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import util.AppStorage;
import app.hearing.Profile;
import androidx.core.content.ContextCompat;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;

import java.util.List;

public class ResultAdapter extends ArrayAdapter {

    static class ResultViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every list item must be a Profile, or the cast throws.
        Profile res = (Profile) getItem(position);
        ResultViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_result, parent, false);
            viewHolder = new ResultViewHolder();
            viewHolder.title = convertView.findViewById(R.id.result_title);
            viewHolder.subtitle = convertView.findViewById(R.id.result_details);

            viewHolder.icon = convertView.findViewById(R.id.result_image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ResultViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(res.getName());
        // AppStorage maps the profile's image number to a drawable resource and builds the
        // subtitle text from the profile.
        viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(ExtApplication.getContext(), AppStorage.getIconResourceId(res.getImageNumber())));
        String sub = AppStorage.getDescription(res);

        viewHolder.subtitle.setText(sub);
        return convertView;
    }

    public ResultAdapter(Context context, List resultList) {
        // The layout resource is 0 because getView inflates rows itself.
        super(context, 0, resultList);
    }
}
