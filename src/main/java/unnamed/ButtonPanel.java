/*
 * Builds a Swing panel of buttons from either a ButtonSource, arranged by a WrapLayout, or a
 * TwoSectionSource, arranged by a TwoSectionLayout. Each click goes through a CommandListener to
 * the panel's current ActionHandler, together with that button's action and arguments. The build
 * methods set the layout and create one PanelButton per spec. When no usable size is given, they
 * give every button the largest preferred size found among them. Layout callbacks write back the
 * first button and the column count, which the index methods use to step between cells for
 * keyboard navigation. Subclasses may use the empty constructor and call configure or
 * configureFromModel later.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel filled with buttons whose actions are passed to an action handler.
 * The panel holds either a single group of buttons or two sections of buttons.
 */
public class ButtonPanel extends JPanel {
	private WrapLayout  layout 			= null;
	
	/**
	 * Chooses vertical or horizontal orientation for the wrap layout; two-section mode forces it
	 * to false.
	 */
	private boolean vertical 			= false;	

	
	/**
	 * Optional listener that FocusBorderListener forwards each focus gain to.
	 */
	FocusListener focusListener			= null;
	/**
	 * Each CommandListener reads this at click time, so replacing it redirects buttons that are
	 * already built.
	 */
	protected ActionHandler actionHandler = null;

	/**
	 * Added only to buttons of the primary section in two-section mode.
	 */
	protected MouseListener leftMouseListener = null;

	/**
	 * Added only to buttons of the secondary section in two-section mode.
	 */
	protected MouseListener rightMouseListener = null;
	/**
	 * Size given to every button. When it is null or has a zero side, the build methods compute it
	 * with fitSize, which then stores the result here.
	 */
	private Dimension buttonSize = null;
	/**
	 * Size for primary-section buttons, taken from the model's getPrimarySize.
	 */
	private Dimension secondarySize = null;
	/**
	 * Size for secondary-section buttons, taken from the model's getSecondarySize.
	 */
	private Dimension tertiarySize = null;
	/**
	 * Passed to the wrap layout; set to -1 in two-section mode.
	 */
	int rowCount = 1;
	/**
	 * Written by the layout through ColumnCountCallback; upIndex, downIndex and cellBounds step or
	 * divide by it.
	 */
	int columnCount = 1;
	private Font font = null;
	/**
	 * Taken from the source's isVertical flag; when true, buttons can take focus and get
	 * focus-border and key listeners.
	 */
	private boolean focusable = false;
	boolean showFocusBorder = true;
	private boolean wrapText = false;
	/**
	 * Text placement code handed to createButton, which maps 0 to 3 to positions.
	 */
	private int textPosition = 0;
	/**
	 * Set to the first built button, then possibly replaced by the layout through
	 * FirstButtonCallback; FocusRequester focuses it.
	 */
	Component firstButton = null;
	/**
	 * Extra listener that createButton adds to every button; create passes null.
	 */
	private MouseListener mouseListener;
	/**
	 * Maps a button's group number to its component index; when set, navigation steps by group
	 * instead of by position.
	 */
	private HashMap<Integer, Integer> indexMap = null;
	/**
	 * Spacing between cells, set to 2 by both build methods.
	 */
	private int gap = 0;
	private boolean compact = false;
	

	/**
	 * Creates and sets up a ButtonPanel.
	 *
	 * @param source A source for the buttons, providing layout configuration and individual button specifications
	 * @param handler An action handler to be called for each button's events
	 * @param rowCount Row count passed to the layout
	 * @param font Font for buttons' labels
	 * @param vertical Determines button arrangements: vertical or horizontal
	 * @param compact Compact layout
	 * @return Reference to the new ButtonPanel
	 */
	public static ButtonPanel create(ButtonSource source, ActionHandler handler, int rowCount, Font font, boolean vertical, boolean compact) {
		// No extra mouse listener is attached to the buttons.
		return new ButtonPanel(source, handler, rowCount, font, vertical, compact, null);
	}
	
	protected int getColumnCount() {
		return columnCount;
	}

	protected ButtonPanel(ButtonSource source, ActionHandler handler, int rowCount, Font font, boolean vertical, boolean compact, MouseListener mouseListener) {
		actionHandler = handler;
		buttonSize = source.getButtonSize();
		this.rowCount = rowCount;
		this.font = font;
		this.vertical = vertical;
		this.mouseListener = mouseListener;
		// Builds at once, so the source must already hold every button spec.
		buildButtons(source, compact);		
	}
	
	/**
	 * Leaves the panel empty until a subclass calls configure or configureFromModel.
	 */
	protected ButtonPanel() {
		
	}
	
	protected void configure(ButtonSource source, ActionHandler handler, int rowCount, Font font, boolean vertical, boolean compact, MouseListener mouseListener) {
		buttonSize = source.getButtonSize();
		actionHandler = handler;
		this.rowCount = rowCount;
		this.font = font;
		this.vertical = vertical;
		this.mouseListener = mouseListener;
		buildButtons(source, compact);		
	}
	
	protected void configureFromModel(TwoSectionSource model, ActionHandler handler, Font font, MouseListener leftMouseListener, MouseListener rightMouseListener) {
		buttonSize = model.getButtonSize();
		secondarySize = model.getPrimarySize();
		tertiarySize = model.getSecondarySize();
		// If the secondary section is taller than the primary one, the panel's preferred height
		// becomes that height plus 5; for example, heights 40 and 60 give a preferred size of 0 by
		// 65.
		if (secondarySize != null && tertiarySize != null) {
			if (secondarySize.getHeight() < tertiarySize.getHeight()) {
				this.setPreferredSize(new Dimension(0, (int) tertiarySize.getHeight() + 5));
			}
		}		
		actionHandler = handler;
		// No row count applies in two-section mode.
		rowCount = -1;
		this.font = font;
		this.leftMouseListener = leftMouseListener;
		this.rightMouseListener = rightMouseListener;
		vertical = false;
		buildFromModel(model);
	}
	
	/**
	 * specifiedSize overrides buttonSize, and a size is applied only when both sides are positive.
	 * textPosition 0 puts the text below the icon, 1 to the left, 2 over it and 3 to the right. Values
	 * outside 0 to 3 keep Swing's default placement.
	 */
	private PanelButton createButton(ButtonSpec spec, int textPosition, Dimension specifiedSize) {
		Dimension calculatedSize = specifiedSize;
		if (calculatedSize == null)
			calculatedSize = buttonSize;
		
		PanelButton button = null;
		ImageIcon icon = null;
			
		icon = spec.getIcon();
		String text = spec.getText();
		if (icon == null) {
			button = new PanelButton(this, text);
		} else {
			button = new PanelButton(this, text, icon);
		}

		button.setToolTipText(spec.getTooltip());

		button.setActionCommand(spec.getAction());
		if (calculatedSize != null) {
			if (calculatedSize.getHeight() > 0 && calculatedSize.getWidth() > 0) {
				button.setPreferredSize(calculatedSize);
			}
		}
		switch(textPosition) {
		case 0:
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			break;
		case 1:
			button.setVerticalTextPosition(SwingConstants.CENTER);
			button.setHorizontalTextPosition(SwingConstants.LEFT);
			break;
		case 2:
			button.setVerticalTextPosition(SwingConstants.CENTER);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			break;
		case 3:
			button.setVerticalTextPosition(SwingConstants.CENTER);
			button.setHorizontalTextPosition(SwingConstants.RIGHT);
			break;
		}
		button.setMargin(new Insets(1, 1, 1, 1));
		button.setBorderPainted(true);
		ImageIcon pressedIcon = spec.getPressedIcon();
		button.setPressedIcon(pressedIcon);
		button.setContentAreaFilled(false);
		button.setFocusable(focusable);
		// Only focusable buttons get their own focus border listener.
		if(focusable) {
			button.addFocusListener(new FocusBorderListener(this));
		}
		button.setFont(font);
		button.setOpaque(true);
		Color background = spec.getBackground();
		// Null colors fall back to a pale background and black text.
		button.setBackground(background==null?new Color(0xf9fcff):background);
		Color foreground = spec.getForeground();
		// An explicit foreground marks the button plain, so html mode adds no font color over it.
		if (foreground != null)
			button.setPlain(true);
		button.setForeground(foreground == null?new Color(0x000000):foreground);
		CommandListener listener = null;
		// getArgs must not return null; an empty array gives a listener that holds its own empty
		// array.
		if (spec.getArgs().length == 0) {
			listener = new CommandListener(this, spec.getAction());
		} else {
			listener = new CommandListener(this, spec.getAction(), spec.getArgs());
		}
		button.addActionListener(listener);
		if (mouseListener != null)
			button.addMouseListener(mouseListener);
		if(focusable) {
			button.addKeyListener(new ButtonKeyListener(this, this, button));
		}
		return button;
	}

	
	protected void buildButtons(ButtonSource source, boolean compact) {
		this.setBackground(Color.WHITE);
		// The source's vertical flag decides keyboard focusability, while orientation comes from
		// the vertical constructor argument.
		focusable = source.isVertical();
		textPosition = source.getTextPosition();
		// The source's compact flag turns on HTML wrapping of labels.
		wrapText = source.isCompact();
		firstButton = null;
		gap=2;
		this.compact = compact;
		// A new layout is made on every call; its callbacks report the first button and the column
		// count back into this panel.
		layout = new WrapLayout(gap, 
				rowCount, 
				vertical ? Orientation.Vertical : Orientation.Horizontal, 
				this.compact,
				new FirstButtonCallback(this), 
				new ColumnCountCallback(this));
		this.setLayout(layout);
		
		for (int n = 0; n < source.getCount(); n++) {
			PanelButton button = createButton(source.getItem(n), textPosition, null);
			button.setHtml(wrapText);
			add(button);
			if (n == 0) {
				firstButton = button;
			}
		}
		// Sizes are computed only when the source gives no size with both sides non-zero.
		if (buttonSize == null || buttonSize.getHeight() == 0.0 || buttonSize.getWidth() == 0.0) {
			fitSize();
		}
	}
	
	/**
	 * Appends one button after a build, reusing that build's text position and wrapping. While
	 * buttonSize is still unset, fitSize sizes all buttons; once a fit has stored a size,
	 * createButton gives new buttons that stored size.
	 */
	protected JButton addButton(ButtonSpec spec) {
		PanelButton button = createButton(spec, textPosition, null);
		button.setHtml(wrapText);
		add(button);
		if (buttonSize == null || buttonSize.getHeight() == 0.0 || buttonSize.getWidth() == 0.0) {
			fitSize();
		}
		return button;
	}
	
	protected void buildFromModel(TwoSectionSource model) {

		this.setBackground(Color.WHITE);
		focusable = model.isVertical();
		textPosition = model.getTextPosition();
		wrapText = model.isCompact();
		firstButton = null;
		gap=2;
		this.setLayout(new TwoSectionLayout(this, gap));
		
		for (int n = 0; n < model.getPrimaryCount(); n++) {
			// Primary buttons use the primary section size when one is given, else the common
			// size; setIndex records the section, 0 here and 1 below.
			PanelButton button = createButton(model.getPrimaryItem(n), textPosition, secondarySize != null ? secondarySize : buttonSize);
			button.setIndex(0);
			button.setHtml(wrapText);
			if (leftMouseListener != null)
				button.addMouseListener(leftMouseListener);
			add(button);
		}
		for (int n = 0; n < model.getSecondaryCount(); n++) {
			PanelButton button = createButton(model.getSecondaryItem(n), model.getTextPosition(), tertiarySize != null ? tertiarySize : buttonSize);
			button.setIndex(1);
			button.setHtml(model.isCompact());
			if (rightMouseListener != null)
				button.addMouseListener(rightMouseListener);
			add(button);
		}		
		// fitSize runs only when none of the common, primary or secondary sizes has both sides
		// non-zero, and it then gives all buttons one size.
		if (buttonSize != null && buttonSize.getHeight() != 0.0 && buttonSize.getWidth() != 0.0) {
			return;
		}
		if (secondarySize != null && secondarySize.getHeight() != 0.0 && secondarySize.getWidth() != 0.0) {
			return;
		}
		if (tertiarySize != null && tertiarySize.getHeight() != 0.0 && tertiarySize.getWidth() != 0.0) {
			return;
		}		
		fitSize();
	}
	
	/**
	 * Takes the largest preferred width and height over the PanelButton children, never below
	 * buttonSize, stores the result and applies it to each of them. For example, buttons of 80 by
	 * 30 and 60 by 40 with buttonSize 100 by 0 give 100 by 40.
	 */
	private void fitSize() {
		int width = 0;
		int height = 0;
		if (buttonSize != null) {
			width = (int) buttonSize.getWidth();
			height = (int) buttonSize.getHeight();
		}
		int maxWidth = 0;
		int maxHeight = 0;
		for (int n = 0; n < this.getComponentCount(); n++) {
			Component component = this.getComponent(n);
			if (component instanceof PanelButton) {
				PanelButton button = (PanelButton) component;
				Dimension size = button.getPreferredSize();
				if (size.width > (int) maxWidth)
					maxWidth = size.width;
				if (size.height > (int) maxHeight)
					maxHeight = size.height;
			}
		}
		if (maxWidth < width)
			maxWidth = width;
		if (maxHeight < height)
			maxHeight = height;
		
		buttonSize = new Dimension((int) maxWidth, (int) maxHeight);
		for (int n = 0; n < this.getComponentCount(); n++) {
			Component component = this.getComponent(n);
			if (component instanceof PanelButton) {
				PanelButton button = (PanelButton) component;
				button.setPreferredSize(buttonSize);
			}
		}
		
	}
	
	/**
	 * With an index map, returns the button whose group is one more than this button's, or -1 when
	 * no such group exists. Without one, returns the next component index, or -1 at the end.
	 * Shares its lock with setIndexMap.
	 */
	synchronized int nextIndex(int index) {
		if (indexMap != null) {
			int group = ((PanelButton) this.getComponent(index)).getGroup();
			group++;
			Integer target = indexMap.get(new Integer(group));
			if (target != null)
				return target;
			return -1;
		} else {
			if (index + 1 < this.getComponentCount())
				return index + 1;
			else
				return -1;
		}
	}
	
	/**
	 * Mirror of nextIndex: the group minus one, or the index minus one, and -1 when there is none.
	 */
	synchronized int previousIndex(int index) {
		if (indexMap != null) {
			int group = ((PanelButton) this.getComponent(index)).getGroup();
			group--;
			Integer target = indexMap.get(new Integer(group));
			if (target != null)
				return target;
			return -1;
		} else {
			if (index - 1 >= 0)
				return index - 1;
			else
				return -1;
		}
		
	}
	
	/**
	 * Moves one row up by subtracting the column count; with 4 columns, index 6 gives 2 and index
	 * 2 gives -1. With an index map, the subtraction applies to the group instead.
	 */
	synchronized int upIndex(int index) {
		if (indexMap != null) {
			int group = ((PanelButton) this.getComponent(index)).getGroup() - this.getColumnCount();
			Integer target = indexMap.get(new Integer(group));
			if (target != null)
				return target;
			return -1;
		} else {
			if (index - this.getColumnCount() >= 0)
				return index - this.getColumnCount();
			else
				return -1;
		}
	}
	
	/**
	 * Moves one row down; with 4 columns and 9 components, index 3 gives 7 and index 6 gives -1
	 * because 10 is out of range.
	 */
	final synchronized int downIndex(int index) {
		if (indexMap != null) {
			int group = ((PanelButton) this.getComponent(index)).getGroup() + this.getColumnCount();
			Integer target = indexMap.get(new Integer(group));
			if (target != null)
				return target;
			return -1;
		} else {
			if (index + this.getColumnCount() < this.getComponentCount())
				return index + this.getColumnCount();
			else
				return -1;
		}
	}
	
	/**
	 * Treats the panel as a grid of equal buttons plus gap, counted from the insets. With 3
	 * columns, 80 by 30 buttons and a gap of 2, index 4 is column 1, row 1, at the insets plus
	 * (82, 32), with size 82 by 32. Needs buttonSize set and a non-zero column count.
	 */
	final Rectangle cellBounds(int index) {
		Rectangle bounds = new Rectangle();
		int col = index%this.getColumnCount();
		int row = index/this.getColumnCount();
		bounds.height = buttonSize.height + gap;
		bounds.width = buttonSize.width + gap;
		bounds.x = this.getInsets().left + col * (buttonSize.width + gap);
		bounds.y = this.getInsets().top + row * (buttonSize.height + gap);
		return bounds;
	}	
	
	private synchronized void setIndexMap(HashMap<Integer, Integer> map) {
		indexMap = map;
	}

	/**
	 * Returns the first JButton child whose action command equals name exactly, or null when none
	 * matches.
	 */
	public JButton findButton(String name) {
		for (Component component : this.getComponents()) {
			if (component instanceof JButton &&
					((JButton) component).getActionCommand().compareTo(name) == 0) {
				return (JButton)component;
			}
		}
		
		return null;
	}

	protected Component getFirstButton() {
		return firstButton;
	}

	protected void setFocusListener(FocusListener focusListener) {
		this.focusListener = focusListener;
	}

	protected void setShowFocusBorder(boolean showFocusBorder) {
		this.showFocusBorder = showFocusBorder;
	}
	
}
