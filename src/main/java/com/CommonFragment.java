package com;

import androidx.fragment.app.Fragment;

/**
 * Base of the native pages that webViewCollector opens by class name; a subclass needs a public
 * no-argument constructor and asks the page stack for changes through resultListener.
 */
public class CommonFragment extends Fragment {
    protected webViewFragment.ResultListener resultListener;

    /**
     * Until this is called resultListener stays null, so a subclass must not use it before then.
     */
    public void setResultListener(webViewFragment.ResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
