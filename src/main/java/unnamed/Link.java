package unnamed;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * One button of a LinkModel page: its action is the page or command it leads to, its icon comes
 * from the resolver (none without one) and its colour is the background (null: the default).
 */
class Link implements ButtonSpec {
	private static final String[] NO_ARGS = new String[0];
	private final String text;
	private final LinkResolver resolver;
	private final String action;
	private final String tooltip;
	private final Color background;

	Link(String text, LinkResolver resolver, String action, String tooltip, Color background) {
		this.text = text;
		this.resolver = resolver;
		this.action = action;
		this.tooltip = tooltip;
		this.background = background;
	}

	@Override
	public String getAction() {
		return action;
	}

	@Override
	public String[] getArgs() {
		return NO_ARGS;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getTooltip() {
		return tooltip;
	}

	@Override
	public ImageIcon getIcon() {
		return resolver == null ? null : resolver.getIcon(action);
	}

	@Override
	public ImageIcon getPressedIcon() {
		return null;
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public Color getForeground() {
		return null;
	}
}
