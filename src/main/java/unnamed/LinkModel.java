/*
 * Menu tree for HistoryButtonPanel: linkMap maps each page name to its list of Link buttons, whose
 * actions may name other pages or registered commands. currentName and currentLinks select the
 * page that ButtonPanel reads through getCount and getItem. setCurrentName and addLink create
 * pages on demand, and addLink puts a back link first on each new non-root page unless that page
 * is listed as an exception. pruneLinks removes links that reach neither a page nor a handler.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingConstants;

class LinkModel implements ButtonSource {
	String rootName;
	String currentName;
	HashMap<String, ArrayList<Link>> linkMap =
			new HashMap<String, ArrayList<Link>>();
	/**
	 * Cached list for currentName; getCount fills it from linkMap when it is null.
	 */
	ArrayList<Link> currentLinks;
	private boolean vertical = true;
	private LinkResolver resolver = null;
	/**
	 * Label and tooltip of the automatic back link; stays empty when the model is built with
	 * noBackNames.
	 */
	private String backLabel = "";
	private Dimension buttonSize = null;
	/**
	 * Pages that get no back link, matched ignoring case; when null, every new non-root page gets
	 * one.
	 */
	private String[] noBackNames = null;

	LinkModel(String rootName, LinkResolver linkResolver, Dimension buttonSize, boolean vertical, String backLabel) {
		this.buttonSize = buttonSize;
		this.rootName = rootName;
		this.vertical = vertical;
		this.backLabel = backLabel;
		currentName = rootName;
		resolver = linkResolver;
	}
	
	LinkModel(String rootName, LinkResolver linkResolver, Dimension buttonSize, boolean vertical, String[] noBackNames) {
		this.buttonSize = buttonSize;
		this.rootName = rootName;
		this.vertical = vertical;
		this.noBackNames = noBackNames;
		currentName = rootName;
		resolver = linkResolver;
	}
	
	public boolean hasName(String key) {
		return linkMap.containsKey(key);
	}
	
		@Override
	public int getCount() {
		if (currentLinks == null) {
			currentLinks = linkMap.get(currentName);
		}
		return currentLinks == null ? 0 : currentLinks.size();
	}

	@Override
	public ButtonSpec getItem(int num) {
		// Assumes getCount or setCurrentName has already filled currentLinks.
		return currentLinks.get(num);
	}

	@Override
	public boolean isVertical() {
		return vertical;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName(String currentName) {
		// Unknown names get an empty page, so hasName then returns true for them.
		if (!linkMap.containsKey(currentName)) {
			linkMap.put(currentName, new ArrayList<Link>());
		}
		this.currentName = currentName;
		currentLinks = linkMap.get(currentName);
	}

	public boolean addLink(String category, LinkResolver linkResolver, String file, String title, String parent, Color color) {
		boolean modified = false;
		Link link = new Link(category, linkResolver, file, title, color);

		// The first link for a parent creates its page and makes the method return true; the root,
		// compared ignoring case, gets no back link.
		if (!linkMap.containsKey(parent)) {
			linkMap.put(parent, new ArrayList<Link>());
			if (!parent.equalsIgnoreCase(rootName)) {
				boolean needBack = true;
				if (noBackNames != null) {
					for (int i = 0; i < noBackNames.length && needBack; i++) {
						if (parent.equalsIgnoreCase(noBackNames[i])) {
							needBack = false;
						}
					}
				}
				if (needBack) {
					// The back link uses the model's own resolver and the action "powrot", which
					// pruneLinks always keeps.
					Link linkBack = new Link(backLabel, resolver, "powrot", backLabel, null);
					linkMap.get(parent).add(linkBack);
				}
			}
			modified = true;
		}
		// Duplicates are not checked, so the same link can be added twice.
		linkMap.get(parent).add(link);
		return modified;
	}

	public boolean removeLink(String name, String parent) {
		if (!linkMap.containsKey(parent)) {
			return false;
		}
		ArrayList<Link> links = linkMap.get(parent);
		for (int n = 0; n < links.size(); n++) {
			// Only the first link with that action is removed.
			if (links.get(n).getAction().equals(name)) {
				links.remove(n);
				return true;
			}
		}
		return false;
	}

	public boolean removeName(String name) {
		if (linkMap.containsKey(name)) {
			linkMap.remove(name);
			return true;
		}
		return false;
	}

	@Override
	public boolean isCompact() {
		return false;
	}

	@Override
	public int getTextPosition() {
		// SwingConstants.CENTER is 0, which createButton treats as text below the icon.
		return SwingConstants.CENTER;
	}

	@Override
	public Dimension getButtonSize() {
		return buttonSize;
	}

	//Removes links for functions that no longer exist from the model 
	public void pruneLinks(CommandDispatcher dispatcher) {

		// Repeats passes over every page until a pass removes nothing.
		boolean modified = true;
		while (modified) {
			modified = false;
			for (String group : linkMap.keySet()) {
				ArrayList<Link> links = linkMap.get(group);
				for (int n = 0; n < links.size(); n++) {
					Link link = links.get(n);
					// A link stays if its action has a handler, names a page, or is "powrot"
					// ignoring case.
					if (!dispatcher.hasHandler(link.getAction()) && 
							!linkMap.containsKey(link.getAction()) && 
							link.getAction().compareToIgnoreCase("powrot") != 0) {
						links.remove(n);
						// Steps back so the element that shifted into slot n is checked next.
						n--;
						modified = true;
					}
				}
			}
		}
	}

}
