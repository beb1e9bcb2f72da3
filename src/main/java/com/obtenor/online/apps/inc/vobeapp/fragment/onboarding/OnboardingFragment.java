package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

/**
 * Base of the onboarding steps. OnboardingActivity creates each step with its no-argument
 * constructor, then hands in the listener that shows the next step and the settings shared by
 * all steps.
 */
public class OnboardingFragment extends BaseFragment {

    public interface Listener {
        void onShow(OnboardingFragment fragment, Class<? extends OnboardingFragment> clazz);
    }

    private Listener listener;
    private OnboardingSettings settings;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSettings(OnboardingSettings settings) {
        this.settings = settings;
    }

    public OnboardingSettings getSettings() {
        return settings;
    }

    /**
     * Asks the host to replace this step with a step of the given class.
     */
    protected void show(Class<? extends OnboardingFragment> clazz) {
        listener.onShow(this, clazz);
    }

    protected void showProgress(View progressBar) {
        ViewUtils.showProgress(progressBar);
    }

    protected void hideProgress(View progressBar) {
        ViewUtils.hideProgress(progressBar);
    }
}
