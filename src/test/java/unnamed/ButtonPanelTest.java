package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

class ButtonPanelTest {

	/** Five buttons "b0".."b4" with argument "a<n>"; b2 has a foreground colour. */
	static ButtonSource source(boolean focusable, boolean compact, int textPosition) {
		return new ButtonSource() {
			public boolean isVertical() { return focusable; }
			public boolean isCompact() { return compact; }
			public int getTextPosition() { return textPosition; }
			public Dimension getButtonSize() { return null; }
			public int getCount() { return 5; }
			public ButtonSpec getItem(int n) {
				return new ButtonSpec() {
					public String getAction() { return "b" + n; }
					public String[] getArgs() { return new String[] { "a" + n }; }
					public String getText() { return "Przycisk " + n; }
					public String getTooltip() { return null; }
					public ImageIcon getIcon() { return null; }
					public ImageIcon getPressedIcon() { return null; }
					public Color getBackground() { return null; }
					public Color getForeground() { return n == 2 ? Color.RED : null; }
				};
			}
		};
	}

	private static List<String> calls = new ArrayList<>();
	private static final ActionHandler HANDLER = (action, args, e) -> calls.add(action + Arrays.toString(args));
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	@Test
	void panelsShowFiveButtonsAndClicksReachTheHandler() {
		for (boolean vertical : new boolean[] { true, false }) {
			for (boolean compact : new boolean[] { true, false }) {
				ButtonPanel panel = ButtonPanel.create(source(vertical, compact, 0), HANDLER, 1, FONT, vertical, compact);
				panel.setSize(panel.getPreferredSize());
				panel.doLayout();
				assertEquals(5, panel.getComponentCount());
				Component[] buttons = panel.getComponents();
				for (int n = 1; n < 5; n++) {
					// one column when vertical, one row when horizontal, all buttons of one size
					assertEquals(vertical ? buttons[0].getX() : buttons[0].getY(), vertical ? buttons[n].getX() : buttons[n].getY());
					assertEquals(buttons[0].getSize(), buttons[n].getSize());
				}
				assertEquals(vertical ? 1 : 5, panel.getColumnCount());
				assertSame(buttons[0], panel.getFirstButton());
				JButton b3 = panel.findButton("b3");
				assertEquals(vertical, b3.isFocusable());
				assertEquals(compact ? "<HTML><p align=\"center\"><font color=\"#303030\"> Przycisk 3" : "Przycisk 3", b3.getText());
				assertEquals(compact ? "<HTML><p align=\"center\">Przycisk 2" : "Przycisk 2", panel.findButton("b2").getText());
				calls.clear();
				b3.doClick();
				assertEquals(List.of("b3[a3]"), calls);
			}
		}
	}

	@Test
	void compactLayoutWrapsToTheWidthAndTheFixedCountDoesNot() {
		ButtonPanel compact = ButtonPanel.create(source(false, false, 0), HANDLER, 1, FONT, false, true);
		ButtonPanel fixed = ButtonPanel.create(source(false, false, 0), HANDLER, 1, FONT, false, false);
		Dimension button = compact.getComponent(0).getPreferredSize();
		for (ButtonPanel panel : new ButtonPanel[] { compact, fixed }) {
			panel.setSize(button.width * 2 + 10, 300);
			panel.doLayout();
		}
		assertEquals(2, compact.getColumnCount());
		assertEquals(compact.getComponent(0).getX(), compact.getComponent(2).getX());
		assertEquals(5, fixed.getColumnCount());
	}

	@Test
	void textPositionsAndMouseListener() {
		MouseAdapter mouse = new MouseAdapter() { };
		int[] horizontal = { SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT };
		for (int position = 0; position < 4; position++) {
			ButtonPanel panel = new ButtonPanel(source(false, false, position), HANDLER, 1, FONT, false, false, mouse);
			JButton button = panel.findButton("b0");
			assertEquals(horizontal[position], button.getHorizontalTextPosition());
			assertEquals(position == 0 ? SwingConstants.BOTTOM : SwingConstants.CENTER, button.getVerticalTextPosition());
			assertEquals(1, Arrays.stream(button.getMouseListeners()).filter(l -> l == mouse).count());
		}
	}

	@Test
	void focusedButtonHasABlueBorderUntilItLosesFocus() {
		ButtonPanel panel = ButtonPanel.create(source(true, false, 0), HANDLER, 1, FONT, true, false);
		JButton button = panel.findButton("b1");
		var before = button.getBorder();
		FocusBorderListener listener = (FocusBorderListener) Arrays.stream(button.getFocusListeners())
				.filter(l -> l instanceof FocusBorderListener).findFirst().orElseThrow();
		listener.focusGained(new FocusEvent(button, FocusEvent.FOCUS_GAINED));
		assertTrue(hasFocusBorder(button));
		listener.focusLost(new FocusEvent(button, FocusEvent.FOCUS_LOST));
		assertSame(before, button.getBorder());
		// horizontal sources give buttons that take no focus
		JButton plain = ButtonPanel.create(source(false, false, 0), HANDLER, 1, FONT, true, false).findButton("b1");
		assertEquals(0, Arrays.stream(plain.getFocusListeners()).filter(l -> l instanceof FocusBorderListener).count());
	}

	private static boolean hasFocusBorder(JButton button) {
		return button.getBorder() instanceof CompoundBorder
				&& ((CompoundBorder) button.getBorder()).getInsideBorder() instanceof LineBorder line
				&& line.getLineColor().equals(Color.BLUE) && line.getThickness() == 3;
	}

	/** Needs a display (CI runs the tests under Xvfb). */
	@Test
	void arrowKeysMoveTheFocusByColumnAndRow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		JFrame frame = new JFrame();
		ButtonPanel[] panel = new ButtonPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			// two columns: b0 b1 / b2 b3 / b4
			panel[0] = ButtonPanel.create(source(true, false, 0), HANDLER, 2, FONT, true, false);
			frame.add(panel[0]);
			frame.pack();
			frame.setVisible(true);
			frame.toFront();
		});
		try {
			assertEquals("b0", focusAfter(panel[0].findButton("b0"), -1));
			assertTrue(hasFocusBorder(panel[0].findButton("b0")));
			assertEquals("b1", focusAfter(panel[0].findButton("b0"), KeyEvent.VK_RIGHT));
			assertEquals("b3", focusAfter(panel[0].findButton("b1"), KeyEvent.VK_DOWN));
			assertEquals("b2", focusAfter(panel[0].findButton("b3"), KeyEvent.VK_LEFT));
			assertEquals("b4", focusAfter(panel[0].findButton("b2"), KeyEvent.VK_DOWN));
			assertEquals("b4", focusAfter(panel[0].findButton("b4"), KeyEvent.VK_DOWN));
			assertEquals("b2", focusAfter(panel[0].findButton("b4"), KeyEvent.VK_UP));
			assertFalse(hasFocusBorder(panel[0].findButton("b0")));
			assertTrue(hasFocusBorder(panel[0].findButton("b2")));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** Presses the key (-1: none, the button asks for focus) on the button; the action of the focus owner. */
	private static String focusAfter(JButton button, int key) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (key < 0)
				button.requestFocusInWindow();
			else
				button.dispatchEvent(new KeyEvent(button, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key,
						KeyEvent.CHAR_UNDEFINED));
		});
		String owner = null;
		for (int i = 0; i < 100; i++) {
			SwingUtilities.invokeAndWait(() -> { });
			Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			owner = focused instanceof JButton ? ((JButton) focused).getActionCommand() : null;
			if (owner != null && (key < 0 ? owner.equals(button.getActionCommand()) : !owner.equals(button.getActionCommand())))
				break;
			Thread.sleep(20);
		}
		return owner;
	}
}
