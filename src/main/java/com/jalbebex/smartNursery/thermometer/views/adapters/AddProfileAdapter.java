/*
 * Shows thermometer profiles as RecyclerView rows in one of two modes fixed at construction. In
 * ADD mode a profile with no id is drawn as an empty slot with a placeholder image and a numbered
 * label. A profile with an id shows its avatar and a count of its measurement results, and a tap
 * on the row reports it through onProfileClicked. In CHOOSE mode each row shows its avatar and a
 * choose label. In both modes a tap on the counter text reports the profile and its bound position
 * through onProfileChosen, so a listener must be set before rows can be tapped.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddProfileAdapter extends RecyclerView.Adapter<AddProfileAdapter.ViewHolder> {
  private List<ThermoProfile> profiles = new ArrayList<>();
  private ProfileSelectListener listener;
  private ProfileMode mode;

  public AddProfileAdapter(ProfileMode mode) {
    this.mode = mode;
  }

  /**
   * The list is kept by reference, not copied, and every row is redrawn.
   */
  public void setProfiles(List<ThermoProfile> profiles) {
    this.profiles = profiles;
    notifyDataSetChanged();
  }

  public void setListener(ProfileSelectListener listener) {
    this.listener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_profile_item, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    final ThermoProfile profile = profiles.get(position);
    holder.name.setText(profile.getName());
    if (mode == ProfileMode.ADD) {
      // A null profile id marks an unsaved slot; the label counts from one, so position 0 shows
      // "P1" and position 2 shows "P3".
      if (profile.getProfileId() == null) {
        holder.counter.setEnabled(true);
        holder.counter.setText(R.string.add_profile);
        holder.tvAvatarName.setText(String.format(Locale.US, "P%d", position + 1));
        holder.avatar.setImageResource(R.drawable.placeholder);
        // Rows are recycled, so this holder may still carry a row click handler from a saved
        // profile; clearing it keeps empty slots from reporting onProfileClicked.
        holder.container.setOnClickListener(null);
      } else {
        // Saved profiles get a disabled counter and empty slots an enabled one, so the enabled
        // state is set in both branches for recycled holders.
        holder.counter.setEnabled(false);
        holder.tvAvatarName.setText("");
        SmartNurseryApplication.loadImage(profile.getAvatarPath(), holder.avatar);
        // With no results the gray no-reading text shows; with three results the format string is
        // filled with 3.
        if (profile.getMeasurementResults().isEmpty()) {
          holder.counter.setText(R.string.no_new_reading);
          holder.counter.setTextColor(SmartNurseryApplication.getColorCompat(R.color.thermo_gray));
        } else {
          holder.counter.setText(SmartNurseryApplication.getFormattedString(R.string.new_reading_format, profile.getMeasurementResults().size()));
          holder.counter.setTextColor(SmartNurseryApplication.getColorCompat(R.color.thermo_text_color));
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onProfileClicked(profile);
          }
        });
      }
    } else {
      holder.tvAvatarName.setText("");
      SmartNurseryApplication.loadImage(profile.getAvatarPath(), holder.avatar);
      holder.counter.setText(R.string.choose_profile);
    }
    // The position is captured at bind time and passed as it was then.
    holder.counter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onProfileChosen(profile, position);
      }
    });
  }

  @Override
  public int getItemCount() {
    // A null list from setProfiles gives zero rows instead of failing here.
    return profiles == null ? 0 : profiles.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.profile_image_add_profile_item) CircleImageView avatar;
    @BindView(R.id.profile_name_add_profile_item) TextView name;
    @BindView(R.id.container_add_profile_item) View container;
    @BindView(R.id.counter_add_profile_item) TextView counter;
    @BindView(R.id.tv_name_avatar)
    TextView tvAvatarName;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public enum ProfileMode {
    ADD,
    CHOOSE
  }

  public interface ProfileSelectListener {
    void onProfileClicked(ThermoProfile profile);

    void onProfileChosen(ThermoProfile profile, int position);
  }
}
