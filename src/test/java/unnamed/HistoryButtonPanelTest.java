/*
 * Checks how HistoryButtonPanel turns entries into page buttons. Clicking a link whose command
 * names a page shows that page's entries and pushes the page onto the public history list. A
 * command with a registered action runs that action with the dispatcher's context instead. The
 * back button pops the history again. The buttons on show are read back as their action commands,
 * so each assertion compares the command order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class HistoryButtonPanelTest {

	/**
	 * Collects the action command of each child in order; it casts every child to JButton, so any
	 * other kind of component in the panel would fail here.
	 */
	private static List<String> actions(HistoryButtonPanel panel) {
		List<String> actions = new ArrayList<>();
		for (Component c : panel.getComponents())
			actions.add(((JButton) c).getActionCommand());
		return actions;
	}

	@Test
	void linksOpenPagesGoBackAndRunCommands() {
		// The context ignores every argument but the title; the test needs only its identity,
		// which the registered handler records in the ran list.
		AppContext context = (title, max, indeterminate, modal, cancelable, closable) -> new ProgressTask(title);
		List<AppContext> ran = new ArrayList<>();
		CommandDispatcher dispatcher = new CommandDispatcher(context);
		HistoryButtonPanel panel = HistoryButtonPanel.create(dispatcher, 1, new Dimension(120, 40),
				new Font(Font.SANS_SERIF, Font.PLAIN, 12), "menu", null, true, true, "Wstecz");
		panel.addEntry("Raporty", null, "raporty", "Raporty", "menu");
		panel.addEntry("Sprzedaż", null, "sprzedaz", "Sprzedaż", "menu");
		// The command "brak" names no page with entries and has no registered action; it is used
		// below for a click that changes nothing.
		panel.addEntry("Nieznane", null, "brak", "Nieznane", "menu");
		panel.addEntry("Dzienny", null, "dzienny", "Raport dzienny", "raporty");
		panel.addEntry("Paragon", null, "paragon", "Paragon", "sprzedaz");
		panel.registerAction("dzienny", ran::add);
		assertEquals(List.of("raporty", "sprzedaz", "brak"), actions(panel));

		panel.findButton("raporty").doClick();
		// The opened page shows the back button, command "powrot", first and then its one entry;
		// history now holds the home page and then the opened page.
		assertEquals(List.of("powrot", "dzienny"), actions(panel));
		assertEquals("Wstecz", panel.findButton("powrot").getText());
		assertEquals(List.of("menu", "raporty"), panel.history);
		panel.findButton("dzienny").doClick();
		assertEquals(List.of(context), ran);
		panel.findButton("powrot").doClick();
		assertEquals(List.of("raporty", "sprzedaz", "brak"), actions(panel));
		assertEquals(List.of("menu"), panel.history);

		// no handler and no page: nothing happens
		panel.findButton("brak").doClick();
		assertEquals(List.of("menu"), panel.history);
		assertEquals(1, ran.size());

		// According to the assertion, after reload the home page leaves out the link that neither
		// opens a page nor runs an action, although it was shown before.
		panel.reload();
		assertEquals(List.of("raporty", "sprzedaz"), actions(panel));
		panel.findButton("sprzedaz").doClick();
		// The "sprzedaz" page still opens, but only the back button is shown; its "paragon" entry,
		// which has no handler, gets no button.
		assertEquals(List.of("powrot"), actions(panel));
		assertNull(panel.findButton("paragon"));

		// goHome cuts history back to the home page alone and redraws the home links.
		panel.goHome();
		assertEquals(List.of("menu"), panel.history);
		assertEquals(List.of("raporty", "sprzedaz"), actions(panel));
	}

	@Test
	void pagesNamedWithoutBackGetNoBackLink() {
		// The last argument is an array of page names here rather than the back-link text; the
		// page "kasa" is listed as "KASA" and still gets no back button, so the match ignores
		// case.
		HistoryButtonPanel panel = HistoryButtonPanel.create(new CommandDispatcher(null), 1, new Dimension(120, 40),
				new Font(Font.SANS_SERIF, Font.PLAIN, 12), "menu", null, true, true, new String[] { "KASA" });
		panel.addEntry("Kasa", null, "kasa", "", "menu");
		panel.addEntry("Raporty", null, "raporty", "", "menu");
		panel.addEntry("Otwórz", null, "otworz", "", "kasa");
		panel.addEntry("Dzienny", null, "dzienny", "", "raporty");
		panel.findButton("kasa").doClick();
		assertEquals(List.of("otworz"), actions(panel));
		panel.goHome();
		panel.findButton("raporty").doClick();
		assertEquals(List.of("powrot", "dzienny"), actions(panel));
		// the link text is wrapped in centred HTML
		panel.goHome();
		assertEquals("<HTML> <CENTER> Kasa</CENTER> </HTML>", panel.findButton("kasa").getText());
	}
}
