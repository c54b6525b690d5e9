/*
 * Shows the localized info text in a Form with an OK command. The form is rebuilt only when the
 * language index has changed since it was last built. OK returns to the host and sends menu action
 * 0.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoScreen implements CommandListener {
	private String[] lines;
	private Form form;
	private GameView host;
	private Command okCommand;
	private String title;
	/**
	 * Records the language index the form was built with, which refresh compares against.
	 */
	private int version;

	public InfoScreen(GameView host) {
		this.host = host;
		version = Utils.languageIndex;
		title = Utils.textLines[5];
		lines = Utils.textParts;
		okCommand = new Command(Utils.textLines[33], 2, 1);
		form = new Form(title);
		fillForm();
		form.addCommand(okCommand);
		form.setCommandListener(this);
	}

	/**
	 * The old items and command are removed before refilling, so entries are not repeated. The new
	 * Command takes its label from the current language.
	 */
	public void refresh() {
		if (version != Utils.languageIndex) {
			form.removeCommand(okCommand);
			clearForm();
			title = Utils.textLines[5];
			form.setTitle(title);
			lines = Utils.textParts;
			okCommand = new Command(Utils.textLines[33], 2, 1);
			fillForm();
			form.addCommand(okCommand);
			form.setCommandListener(this);
			version = Utils.languageIndex;
		}
		host.showScreen(form);
	}

	private void fillForm() {
		for (int index = 0; index < lines.length; index++) {
			form.append(lines[index] + "\n");
		}
	}

	private void clearForm() {
		while (form.size() > 0) {
			form.delete(0);
		}
	}

	/**
	 * Commands other than okCommand are ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			host.showScreen(host);
			host.onMenuAction(0);
		}
	}
}
