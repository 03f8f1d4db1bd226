/*
 * Pager adapter for the three home tabs: landmarks, contest and addresses, in that order. Each
 * fragment and its tab title is created once in the constructor. getItem returns those same
 * instances instead of making new ones.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hub.mnetalking.com.R;
import hub.mnetalking.com.fragments.AddressesFragment;
import hub.mnetalking.com.fragments.ContestFragment;
import hub.mnetalking.com.fragments.LandmarksFragment;
import hub.mnetalking.com.models.FragmentPage;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends FragmentStatePagerAdapter {

    List<FragmentPage> fragmentPageList;

    public HomeAdapter(Context c, FragmentManager fm) {
        super(fm);
        fragmentPageList = new ArrayList<FragmentPage>();
        fragmentPageList.add(new FragmentPage(c.getString(R.string.tab_landmarks), LandmarksFragment.newInstance(new Bundle())));
        fragmentPageList.add(new FragmentPage(c.getString(R.string.tab_contest), new ContestFragment()));
        fragmentPageList.add(new FragmentPage(c.getString(R.string.tab_address), AddressesFragment.newInstance(new Bundle())));
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls getItem again for a page it has destroyed, and here it
        // receives the same fragment built in the constructor.
        return fragmentPageList.get(position).fragment;
    }

    @Override
    public int getCount() {
        return fragmentPageList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from string resources resolved when the adapter was built.
        return fragmentPageList.get(position).name;
    }
}
