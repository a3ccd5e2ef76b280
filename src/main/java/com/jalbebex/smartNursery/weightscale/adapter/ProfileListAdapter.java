/*
 * Supplies rows for a classic AdapterView list of device profiles, each showing a title and an
 * avatar. getView reuses rows through a holder kept in the row's tag. It shows the profile's
 * decoded custom image or, without one, a default picked by profile kind.
 */
package com.jalbebex.smartNursery.weightscale.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class ProfileListAdapter extends BaseAdapter {
    Context context;
    List<DeviceProfile> profiles;

    /**
     * The list is kept as given and must be non-null, since getCount reads its size directly.
     */
    public ProfileListAdapter(Context context, List<DeviceProfile> profiles ){
        this.context =context;
        this.profiles= profiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ProfileListViewHolder holder;

        // A row is inflated only when none is offered for reuse; its holder goes into the tag so
        // later calls skip the findViewById lookups.
        if(convertView==null)
        {
            convertView = inflater
                    .inflate(R.layout.row_profilelist, null);
            holder = new ProfileListViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.txtProfilename);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_profileImage);
            convertView.setTag(holder);
        }else {
            holder = (ProfileListViewHolder) convertView.getTag();
        }
        Log.d("Profile type","PROFILE TYPE ="+profiles.get(position).getDescription());
        holder.nameView.setText(profiles.get(position).getTitle());
        // profileType holds the profile's id, not its description.
        holder.profileType = profiles.get(position).getId();

        String imageString =  profiles.get(position).getTag();


        if (!TextUtils.isEmpty(imageString)) {
            holder.avatarView.setImageBitmap(CommonUtils.getInstance().decodeSampledBitmap(imageString));



        } else {

            // Without a stored image, description "children" gets the baby default and any other
            // description gets the parent default.
            if (profiles.get(position).getDescription().equals("children")) {
                holder.avatarView.setImageResource(R.drawable.babydefaultimage);

            }else {
                holder.avatarView.setImageResource(R.drawable.parentdefaultimage);
            }

        }
        return convertView;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        // Both getItem and getItemId return the position itself, not the profile.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public static class ProfileListViewHolder {
        TextView nameView;

        public String profileType;


        ImageView avatarView;


    }
}
