/*
 * Base screen for the app's activities. onCreate calls the subclass's setContentView and then sets
 * up the action bar from isToolbarEnabled and isParentReachable, and onPostCreate passes the
 * theme's colorPrimary to onToolbarSwatchReady. Subclasses answer the abstract questions.
 * ParentHelper and the static parentIntent turn the first entry of getParentClassNamesArray into
 * an explicit intent. That intent decides whether the up arrow shows and also launches the parent
 * when the arrow is pressed.
 */
package com.obbetro.cak.nun;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens. It sets the screen's content and its action bar (the toolbar): the
 * title, the up arrow to a parent screen, and the toolbar colour handed to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether a screen can go up to its parent screen.
	 */
	public static class ParentHelper {

		/**
		 * True for the "material" navigation style (the up arrow of the action bar) when the
		 * first of the screen's parent class names is a screen this app declares.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			// The array is read before the style is checked. An empty array makes the result false
			// before parents[0] is reached, because && stops at the first false operand.
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			// resolveActivity returns null when no declared activity matches the explicit class
			// name, so a parent missing from the manifest leaves the up arrow hidden.
			return "material".equals(navigationStyle) && parents.length > 0
					&& activity.getPackageManager().resolveActivity(parentIntent(activity, parents[0]), 0) != null;
		}
	}

	private static Intent parentIntent(Activity activity, String className) {
		// With CLEAR_TOP, a parent already in the task is brought to the front and the screens
		// above it are finished, instead of a second copy being started.
		return new Intent().setClassName(activity, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Sets the screen's content view. onCreate calls it, so a screen finds its views right after
	 * super.onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * False hides the action bar in onCreate and skips the colour callback in onPostCreate.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Asked in onCreate to show the up arrow, and again on every home press to decide whether
	 * onOptionsItemSelected handles it.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * The class names of the screen's parent screens, the first one being where up goes.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Whether the screen colours the window itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the screen is created, with the toolbar's colour and the colour of its text;
	 * -1 stands for a colour that is not known. The text colour is never known here, so the
	 * screen takes it from its toolbar theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		// getActionBar is null when the window theme has no action bar; then neither setting is
		// applied.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * The screen has set up its views by now, so it can colour them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// Only when the toolbar is enabled; a screen with a hidden action bar gets no colour
			// call at all.
			onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
		}
	}

	/**
	 * The title shows in the action bar. It goes through the window title, so a later setTitle
	 * replaces it.
	 */
	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Ends the screen's onCreateOptionsMenu after it has inflated its own items; true shows the
	 * menu. The base adds no items of its own, so there is nothing for the flag to leave out.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The up arrow goes to the parent screen, bringing it to the front.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// The first parent name is read again here; isParentReachable has just shown that it
			// exists and resolves.
			startActivity(parentIntent(this, getParentClassNamesArray()[0]));
			// finish removes this screen, so going back from the parent does not return here.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
