package cn.mivolia.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * {@link Fragment} override with a tough state saving and restoration logic.
 * This shall be used when view is meant to be saved and restored across two or
 * more view's lifecycles
 */
public class StatedFragment extends Fragment {

	/**
	 * Holds the last bundle built while a view existed. It is written again on every later save,
	 * even after the view is gone.
	 */
	Bundle savedState;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);
		// Exactly one of restoreState or initFresh runs for each onActivityCreated.
		if (!tryRestoreState()) {
			// Initialize internal fields just like a normal new fragment.
			initFresh();
		}
	}

	/**
	 * Bootstrap fragment member
	 */
	protected void initFresh(){};

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Take this opportunity to remember our view state.
		super.onSaveInstanceState(outState);
		saveViewState();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// We are being finished, so take this opportunity to
		// remember the view state.
		saveViewState();
	}

	/**
	 * Overwrite in order to customize save behavior
	 */
	protected void saveState(final Bundle outState) { };

	private void saveViewState() {
		// Subclasses are asked for state only while a view exists. Otherwise the previously
		// stashed bundle is written again unchanged.
		if (getView() != null) {

			this.savedState = buildSavedState();
		}
		// Stash the saved state indefinitely if it has not been stashed
		// already.
		// If we have a new non-null state from this save, we'll update it.
		if (this.savedState != null) {
			// Storing the bundle in the arguments keeps it with the fragment across view
			// destruction and instance-state saving. getArguments() must be non-null here and in
			// tryRestoreState.
			getArguments().putBundle("internalSavedViewState8954201239547",
					savedState);
		}
	}

	/**
	 * Overwrite for custom state restoring
	 */
	protected void restoreState(final Bundle savedInstanceState) { };

	private Bundle buildSavedState() {
		final Bundle savedState = new Bundle();
		// Ask subclasses to fill this in if they need to.
		this.saveState(savedState);
		return savedState;
	}

	private boolean tryRestoreState() {
		this.savedState = getArguments().getBundle(
				"internalSavedViewState8954201239547");

		if (this.savedState != null) {
			applyRestoredState();
			return true;
		} else {
			return false;
		}
	}

	private void applyRestoredState() {
		if (savedState != null) {
			// Ask subclasses to restore their state if they need to.
			this.restoreState(savedState);
		}
	}
}
