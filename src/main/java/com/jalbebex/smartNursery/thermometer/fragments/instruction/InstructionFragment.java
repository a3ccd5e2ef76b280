/*
 * Shows a two-page instruction pager with a dot indicator and Cancel and Next buttons.
 * onViewCreated gives the pager an adapter whose pages are ThermometerInstructionSliderFragment
 * instances for positions 0 and 1, then links the indicator to it. Next on page 0 moves to page 1.
 * On page 1, Next opens DeviceSetupActivity with the device_type extra forwarded and closes the
 * host activity. The view fields must already be bound when onViewCreated runs.
 */
package com.jalbebex.smartNursery.thermometer.fragments.instruction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.activities.DeviceSetupActivity;
import com.jalbebex.smartNursery.thermometer.base.BindingFragment;
import com.jalbebex.smartnursery.R;

import me.relex.circleindicator.CircleIndicator;

public class InstructionFragment extends BindingFragment {
    @BindView(R.id.viewpager_instruction)
    ViewPager mViewPager;
    @BindView(R.id.indicator_instruction)
    CircleIndicator mIndicator;
    @BindView(R.id.cancel_instruction)
    TextView mCancelTextView;
    @BindView(R.id.next_instruction)
    TextView mNextTextView;

    public InstructionFragment() {
    }

    public static InstructionFragment newInstance() {
        InstructionFragment fragment = new InstructionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("InstructionFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instruction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager is used because the pages are nested inside this fragment, so
        // their lifecycle follows it.
        InstructionPagerAdapter adapter = new InstructionPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // Called after setAdapter so the indicator sees the pager's two pages.
        mIndicator.setViewPager(mViewPager);
    }

    @OnClick(R.id.cancel_instruction)
    public void onCancelClick() {
        // Cancel closes the whole host activity, not only this fragment.
        getActivity().finish();
    }

    @OnClick(R.id.next_instruction)
    public void onNextClick() {
        // Any page other than 0 counts as the last page. For example, pressing Next on page 1
        // leaves the flow.
        if (mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1, true);
        } else {
            Intent intent = new Intent(getActivity(), DeviceSetupActivity.class);
            // The device_type extra is forwarded from the launching intent. It is null when that
            // intent had no extras.
            intent.putExtra("device_type", getActivity().getIntent().getSerializableExtra("device_type"));
            startActivity(intent);
            // Finishing after startActivity removes the instruction screen from the back stack, so
            // Back from setup does not return here.
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("InstructionFragment", "onDestroy");
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter may destroy and recreate page fragments. Each page rebuilds its
     * content from the position stored in its arguments.
     */
    private class InstructionPagerAdapter extends FragmentStatePagerAdapter {

        public InstructionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ThermometerInstructionSliderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the positions ThermometerInstructionSliderFragment.showStep handles (0
            // and 1) and the last-page check in onNextClick.
            return 2;
        }
    }
}
