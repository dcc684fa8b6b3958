/*
 * Navigable menu panel in which a LinkModel maps each page name to its links, and navigateTo
 * rebuilds the buttons from the model's current page. Clicks go to a HistoryActionHandler built
 * around the CommandDispatcher, and history records the pages visited, starting afresh at the
 * root. Entries are added or removed through the model, and the panel rebuilds when the shown page
 * is affected. After each rebuild, focus moves to the first button on a later turn of the event
 * queue.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.FocusListener;
import java.util.LinkedList;

public class HistoryButtonPanel extends ButtonPanel implements Refreshable {

	LinkModel model;
	private String rootName;
	LinkedList<String> history = new LinkedList<String>();
	private CommandDispatcher dispatcher;
	

	public static HistoryButtonPanel create(CommandDispatcher dispatcher, int colCount, Dimension buttonSize, Font font, String rootName, 
			LinkResolver linkResolver, boolean vertical, boolean modelVertical, 
			String backButtonTemplate) {
		LinkModel model = new LinkModel(rootName, linkResolver, buttonSize, modelVertical, backButtonTemplate);
		// The model's current page is set before the superclass builds buttons from it.
		model.setCurrentName(rootName);
		return new HistoryButtonPanel(model, dispatcher, colCount, font, rootName, linkResolver, vertical);
		
	}
	
	public static HistoryButtonPanel create(CommandDispatcher dispatcher, int colCount, Dimension buttonSize, Font font,  String rootName, 
			LinkResolver linkResolver, boolean vertical, boolean modelVertical, 
			String[] noBackNames) {
		
		LinkModel model = new LinkModel(rootName, linkResolver, buttonSize, modelVertical, noBackNames);
		model.setCurrentName(rootName);
		return new HistoryButtonPanel(model, dispatcher, colCount, font, rootName, linkResolver, vertical);
	}
	
	private HistoryButtonPanel(LinkModel model, CommandDispatcher dispatcher, int colCount, Font font,
			String rootName, LinkResolver linkResolver,
			boolean vertical) {
		super(model, dispatcher, colCount, font, vertical, false, null);
		// Replaces the dispatcher that the superclass stored, so clicks reach the history handler;
		// CommandListeners read this field at click time.
		actionHandler = new HistoryActionHandler(this, dispatcher);
		this.model = model;
		this.dispatcher = dispatcher;
		this.history = new LinkedList<String>();
		this.rootName = rootName;
		addToHistory(rootName);
		navigateTo(rootName);
	}
	
	public Dimension getModelSize() {
		return model.getButtonSize();
	}

	void addToHistory(String name) {
		// Names unknown to the model are not recorded, and navigateTo then ignores them too;
		// reaching the root starts a new history.
		if (model.hasName(name)) {
			if (name.equals(rootName))
				history = new LinkedList<String>();
			history.add(name);
		}
		navigateTo(name);
	}
	
	final void navigateTo(String name) {
		if (model.hasName(name)) {
			// Old buttons are removed first; buildButtons then reads the current page through the
			// model's getCount and getItem.
			this.removeAll();
			model.setCurrentName(name);
			buildButtons(model, false);
			this.revalidate();
			this.repaint();
			requestFocusLater();
		}
	}

	public void addEntry(String category, LinkResolver linkResolver, String file, String title, String parent) {
		addEntry(category, linkResolver, file, title, parent, null);
	}
	
	public void addEntry(String category, LinkResolver linkResolver, String file, String title, String parent, Color color) {
		// The category label is wrapped in centered HTML. The page is rebuilt when the entry lands
		// on the shown page or when it created a new page.
		boolean modified = model.addLink("<HTML> <CENTER> " + category + "</CENTER> </HTML>", linkResolver, file, title, parent, color);
		if (parent.equals(model.getCurrentName()) || modified) {
			navigateTo(model.getCurrentName());
		}
	}

	public void registerAction(String entryName, CommandHandler commandHandler) {
		dispatcher.register(commandHandler, entryName);
	}

	/**
	 * Removes the link whose action is name from the parent's page or, failing that, the whole
	 * page called name. Rebuilds only if parent is the shown page, and returns whether anything
	 * was removed.
	 */
	public boolean addLink(String name, String parent) {
		boolean modified = false;
		if (model.removeLink(name, parent)) {
			modified = true;
		}
		else if (model.removeName(name)) {
			modified = true;
		}
		if (modified && parent.equals(model.getCurrentName())) {
			navigateTo(model.getCurrentName());
		}
		return modified;
	}
		
	@Override 
	public void setFocusListener2(FocusListener listener) {
		super.setFocusListener(listener);
	}
	
	@Override
	public void requestFocusLater() {
		// Deferred to a later turn of the event queue, after the current rebuild finishes.
		EventQueue.invokeLater(new FocusRequester(this));
	}

	@Override
	public boolean hasButtons() {
		if (super.getComponentCount() == 0)
			return false;
		return true;
	}

	public void reload() {
		// Drops links that have neither a handler nor a page before rebuilding the current page.
		model.pruneLinks(dispatcher);
		navigateTo(model.getCurrentName());
	}

	public void goHome() {
		// Empties the history and restarts it at the root.
		history.removeAll(history);
		history.add(rootName);
		navigateTo(rootName);
	}
}
