/*
 * Hosts a stack of child fragments inside R.id.fragmentContainer, driven by its child fragment
 * manager. The first pushed fragment is tagged "root" and stays at the bottom, so back presses and
 * popFragment only pop while two or more entries exist, and popToRoot returns to it. Pushing and
 * popping also pass the user-visible hint along: the outgoing child is marked invisible and the
 * incoming one takes this fragment's own hint. onFragmentShow and onFragmentHide forward this
 * fragment's visibility to whichever child is current.
 */
package com.bridemex.radarbot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.radar.germany.R;

public class NavigationFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.navigation,container,false);
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns false when only the root entry (or nothing) is on the stack, so the host can
        // handle the back press itself.
        boolean handled = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 1)
        {
            popFragment();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onFragmentShow()
    {
        super.onFragmentShow();
        showFragment(getCurrentFragment());
    }

    @Override
    public void onFragmentHide()
    {
        super.onFragmentHide();
        hideFragment(getCurrentFragment());
    }

    private void showFragment(Fragment fragment)
    {
        if (fragment != null) fragment.setUserVisibleHint(true);
    }

    private void hideFragment(Fragment fragment)
    {
        if (fragment != null) fragment.setUserVisibleHint(false);
    }

    /**
     * Returns null while this fragment is not added, so callers such as showFragment and
     * hideFragment must tolerate null.
     */
    public Fragment getCurrentFragment()
    {
        Fragment fragment = null;
        if (isAdded()) fragment = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        return fragment;
    }

    public void pushFragment(Fragment fragment)
    {
        // The first push (empty back stack) is tagged "root" so popToRoot can find it; later
        // pushes get no tag.
        boolean top = getChildFragmentManager().getBackStackEntryCount() == 0;
        String tag = (top) ? "root" : null;

        hideFragment(getCurrentFragment());
        // The incoming child inherits this fragment's visibility, so a push made while hidden does
        // not show the child as visible.
        fragment.setUserVisibleHint(getUserVisibleHint());

        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // The root push has no animation; later pushes get enter and exit animations, plus the
        // pair used when that entry is popped.
        if (!top)
        {
            trans.setCustomAnimations(
                    R.anim.push_fragment_enter,
                    R.anim.push_fragment_exit,
                    R.anim.pop_fragment_enter,
                    R.anim.pop_fragment_exit);
        }
        trans.replace(R.id.fragmentContainer, fragment);
        // Even the root is added to the back stack, which is why the pop checks require more than
        // one entry rather than more than zero.
        trans.addToBackStack(tag);
        trans.commit();
    }

    public void popFragment()
    {
        // Never pops the root entry; with one or zero entries the call does nothing.
        if (getChildFragmentManager().getBackStackEntryCount() > 1)
        {
            hideFragment(getCurrentFragment());
            getChildFragmentManager().popBackStack();
        }
    }

    public void popToRoot()
    {
        // With flags 0 the "root" entry itself is kept and only the entries above it are popped.
        getChildFragmentManager().popBackStack("root",0);
    }
}
