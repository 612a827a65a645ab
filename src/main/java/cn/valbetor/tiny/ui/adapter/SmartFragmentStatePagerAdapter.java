/*
 * A PagerAdapter whose pages are framework Fragments from getItem, added to or removed from the
 * pager's container by its id. Adds and removes made during one ViewPager update go into a single
 * shared transaction that finishUpdate commits at once.
 */
package cn.valbetor.tiny.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager 的页面适配器，页面为 android.app.Fragment：进入时加到 ViewPager 中，离开时移除。
 */
public abstract class SmartFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Null between updates; created lazily by the first add or remove and cleared after the
     * commit.
     */
    private FragmentTransaction transaction;

    public SmartFragmentStatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Committing synchronously gives added fragments their views right away, which
            // isViewFromObject depends on to match a page to its fragment.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
