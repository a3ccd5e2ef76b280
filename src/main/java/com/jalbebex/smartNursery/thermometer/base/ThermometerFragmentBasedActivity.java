/*
 * Hosts fragments in one container whose id subclasses supply, and all three show methods funnel
 * into replaceFragment. It records the class of the last fragment it showed and ignores a new
 * request for that same class, and it forgets the class whenever the back stack changes or back is
 * pressed, so the next request goes through. showDialog shows dialog fragments tagged by class
 * name, optionally in a full-screen style.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalbebex.smartnursery.R;

public abstract class ThermometerFragmentBasedActivity extends ProgressDialogSupportActivity {
    private Class<? extends Fragment> currentFragmentClass;

    public abstract int getContainerId();

    @Override
    protected void onContentViewCreated() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // This also fires once a replace that adds to the back stack executes, clearing
                // the class that replace just recorded.
                ThermometerFragmentBasedActivity.this.currentFragmentClass = null;
                onFragmentStackChanged();
            }
        });
        super.onContentViewCreated();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        currentFragmentClass = null;
    }

    public void showFragment(Fragment fragment) {
        showFragmentWithTitle(fragment, "");
    }

    public void showFragmentWithTitle(Fragment fragment, String breadCrumbTitle) {
        replaceFragment(getContainerId(), fragment, true, breadCrumbTitle);
    }

    public void showFragmentWithBackStack(Fragment fragment, boolean addToBackStack) {
        replaceFragment(getContainerId(), fragment, addToBackStack, "");
    }

    public void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack,
                                String breadCrumbTitle) {
        // Runs before the same-class check, so the hook fires even when the replace is then
        // skipped.
        onBeforeFragmentReplace();

        // Don't replace a fragment with another of the same class
        if (isCurrentFragment(fragment)) {
            return;
        }

        currentFragmentClass = fragment.getClass();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (addToBackStack) {
            // Entry name and fragment tag are both the class name, which BackStackUtil relies on
            // to find the top fragment from the top entry.
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }

        //set bread crumb title
        fragmentTransaction.setBreadCrumbTitle(breadCrumbTitle);

        fragmentTransaction
                .replace(containerId, fragment, fragment.getClass().getName());

        fragmentTransaction.commit();
    }

    public void showDialog(DialogFragment dialog, boolean fullScreen) {
        if (fullScreen) {
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        }

        // An exception from show is printed and swallowed, so the dialog simply doesn't appear.
        try {
            dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDefaultDialog(DialogFragment dialog) {
        showDialog(dialog, false);
    }

    protected void onFragmentStackChanged() {
    }

    protected boolean isCurrentFragment(Fragment fragment) {
        return isCurrentFragmentClass(fragment.getClass());
    }

    protected boolean isCurrentFragmentClass(Class fragmentClass) {
        // Called on the argument, so a null currentFragmentClass never matches.
        return fragmentClass.equals(currentFragmentClass);
    }

    protected void onBeforeFragmentReplace() {
    }
}
