package com.lorsanor.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's support fragments.
 */
public class BaseFragment extends Fragment {

}
