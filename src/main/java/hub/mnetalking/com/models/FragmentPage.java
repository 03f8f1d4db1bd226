/*
 * Pairs a display name with the Fragment shown for it; the constructor sets both public fields.
 */
package hub.mnetalking.com.models;

import android.support.v4.app.Fragment;

public class FragmentPage {
    public String name;
    public Fragment fragment;

    public FragmentPage(String name, Fragment fragment) {
        this.name = name;
        this.fragment = fragment;
    }
}
