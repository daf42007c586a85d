package wnd;

/**
 * The screen that shows one Window at a time: it takes the commands the windows post, repaints
 * and returns to the previous window.
 */
public interface WindowHost {
	void goBack();

	void postCommand(Window source, String command);

	void refresh();

	boolean isCurrent(Window window);
}
