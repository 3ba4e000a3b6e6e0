package unnamed;

import android.view.View;

public abstract class Widget {
	private ListUpdateHandler handler;
	private BaseActivity owner;
	private OptionsMenuManager peer;
	protected View view;

	protected Widget() {
		peer = createPeer();
	}
	/**
	 * UNSPECIFIED takes the default size (its spec size is only the parent's hint), AT_MOST the
	 * smaller of the two, and EXACTLY the spec size. For example, AT_MOST 300 with a default of
	 * 200 gives 200.
	 */
	public static int measure(final int spec, final int defaultSize) {
		int result = 0;

		final int specMode = View.MeasureSpec.getMode(spec);
		final int specSize = View.MeasureSpec.getSize(spec);

		switch (specMode) {
			case View.MeasureSpec.UNSPECIFIED: {
				result = defaultSize;
				break;
			}
			case View.MeasureSpec.AT_MOST: {
				result = Math.min(specSize, defaultSize);
				break;
			}
			default: {
				result = specSize;
				break;
			}
		}
		return result;
	}
	public final void setListener(final BaseActivity owner) {
		this.owner = owner;
	}

	/**
	 * A refresh is requested only while the view is on screen.
	 */
	public final void addCommand(final Command c) {
		peer.addCommand(c);

		if (owner != null) {
			final boolean visible = (view != null) ? view.isShown() : false;

			if (visible) {
				owner.requestRefresh();
			}
		}
	}

	abstract OptionsMenuManager createPeer();

	public final void removeCommand(final Command c) {
		peer.removeCommand(c);

		if (owner != null) {
			final boolean visible = (view != null) ? view.isShown() : false;

			if (visible) {
				owner.requestRefresh();
			}
		}
	}

	public final OptionsMenuManager getPeer() {
		return peer;
	}

	protected abstract View createView();

	/**
	 * The view and its handler are created together on first use, so getUpdateHandler returns null
	 * before that.
	 */
	public View getView() {
		if (view == null) {
			view = createView();
			handler = new ListUpdateHandler();
		}
		return view;
	}

	public final boolean isVisible() {
		return (view != null) ? view.isShown() : false;
	}
	public final ListUpdateHandler getUpdateHandler() {
		return handler;
	}
}
