/*
 * Reads and trims a fragment manager's back stack, taking each entry's name to be the tag of the
 * fragment it shows, as replaceFragment sets both to the class name. The top entry supplies the
 * bread-crumb title, the navigation icon, the top fragment and the top-class test; popFragments
 * removes fragments from the top one entry at a time.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.io.Serializable;

public class BackStackUtil {

    public enum NavigationIcon implements Serializable {
        NONE, DRAWER_TOGGLE, HOME_AS_UP
    }

    public static String getCurrentBreadCrumbTitle(FragmentManager fragmentManager) {
        String breadCrumbTitle = "";

        // Empty text both for an empty stack and for a top entry without a title.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            breadCrumbTitle = "";
        } else {
            FragmentManager.BackStackEntry entry =
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            if (entry != null && !TextUtils.isEmpty(entry.getBreadCrumbTitle())) {
                breadCrumbTitle = entry.getBreadCrumbTitle().toString();
            }
        }

        return breadCrumbTitle;
    }

    public static NavigationIcon getCurrentNavigationIcon(FragmentManager fragmentManager) {
        // Depth alone decides: drawer toggle at the root, no icon once anything is stacked;
        // HOME_AS_UP is never returned here.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return NavigationIcon.DRAWER_TOGGLE;
        }

        return NavigationIcon.NONE;
    }

    public static void popFragments(FragmentManager fragmentManager, int popBackStackCount) {
        if (isBackStackEmpty(fragmentManager)) {
            // A null name with the inclusive flag pops all entries, of which there are none here.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            Fragment fragment = null;
            FragmentTransaction fragmentTransaction = null;
            // Each pass re-reads the top entry, so with entries A, B, C and a count of 2 it
            // removes C then B; a top entry whose fragment isn't found stays, and the next pass
            // meets it again.
            for (int i = 0; i < popBackStackCount; i++) {
                fragment = fragmentManager.findFragmentByTag(
                        fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                                .getName()
                );
                if (fragment != null) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    // Pops synchronously by tag, which equals the entry name, so the next pass
                    // sees the new top.
                    fragmentManager.popBackStackImmediate(fragment.getTag(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }

    public static void popTopFragment(FragmentManager fragmentManager) {
        popFragments(fragmentManager, 1);
    }

    private static boolean isBackStackEmpty(FragmentManager fragmentManager) {
        return fragmentManager.getBackStackEntryCount() == 0;
    }

    public static Fragment getTopFragment(FragmentManager fragmentManager) {
        if (isBackStackEmpty(fragmentManager)) {
            // Null for an empty stack and when no fragment has the top entry's name as its tag.
            return null;
        }

        return fragmentManager.findFragmentByTag(
                fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()
        );
    }

    public static boolean isTopFragment(FragmentManager fragmentManager,
                                        Class<? extends Fragment> clazz) {
        boolean isTopFragment = false;

        if (!isBackStackEmpty(fragmentManager) && fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topBackStackEntry =
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            isTopFragment = topBackStackEntry.getName().equals(clazz.getName());
        }

        return isTopFragment;
    }
}
