package hub.mnetalking.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Support-library Fragment that hosts android.preference preferences, like the framework's
 * PreferenceFragment: the preference screen is shown in a ListView, which delivers clicks to the
 * preferences and through them their change and click listeners. PreferenceManager's constructor
 * and its inflate/set/dispatch methods are hidden APIs, so they are called through reflection.
 */
public class PreferenceCompatFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        list = (ListView) getView().findViewById(android.R.id.list);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the preferences close what they opened, e.g. the dialog of a ListPreference.
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Inflates the preferences in the XML resource and adds them to the shown hierarchy.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[] {Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        boolean changed = (Boolean) invoke("setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
        if (changed && screen != null) {
            bindPreferences();
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (list != null && screen != null) {
            screen.bind(list);
        }
    }

    private Object invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
