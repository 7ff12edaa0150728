/*
 * Base class for app pages that swap fragments in the host activity's container, identified by
 * containerId. Pushes add a back-stack entry with slide and fade animations, switches clear the
 * whole back stack first, and pops undo one push. The host activity is cached in onCreate so
 * navigation still has an activity when getActivity returns null, and hosts implementing
 * FragmentHost hear about every resume.
 */
package com.rentara.itens.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.rentara.itens.R;

public class BaseFragment extends Fragment {

	private static final String TAG = "a";

	protected Activity hostActivity;
	protected int containerId;

	/**
	 * Implemented by activities that are notified when a fragment resumes.
	 */
	public interface FragmentHost {
		public void onFragmentResumed(BaseFragment fragment);
	}

	/**
	 * Prefers the live attachment. When the fragment is not attached, getActivity returns null and
	 * the activity captured in onCreate is used instead.
	 */
	protected Activity currentActivity() {
		Activity activity = getActivity();
		if (activity == null) {
			activity = hostActivity;
		}
		return activity;
	}

	public void  replaceFragment(Activity activity, BaseFragment fragment) {
		// Clearing every entry first makes the new fragment the root, so Back will not return to
		// pages pushed earlier.
		activity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		activity.getFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	protected void pushFragment(BaseFragment next) {
		pushFragmentAnimated(currentActivity(), next);
	}

	protected void notifyHostResumed() {
		if (currentActivity() instanceof  FragmentHost) {
			((FragmentHost)currentActivity()).onFragmentResumed(this);
		}
	}

	public void pushFragmentAnimated(Activity currentActivity, BaseFragment next) {
		currentActivity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.main_content_fragment_bottom_in,
						R.animator.main_content_fragment_fade_out,
						0,
						R.animator.main_content_fragment_botom_out)
				.replace(containerId, next).addToBackStack(null).commit();
	}

	protected void switchFragment(BaseFragment next) {
		replaceFragment(currentActivity(), next);
	}

	protected void popFragment() {
		currentActivity().getFragmentManager().popBackStack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyHostResumed();
	}

}
