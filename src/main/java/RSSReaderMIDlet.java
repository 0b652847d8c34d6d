/*
 * Entry point that creates the commands, star image and feed-id table shared by every screen, and
 * routes main-menu choices to screens created on first use. Screens compare incoming commands by
 * identity against the fields here and call showScreen, showAlert and showConfirm, so the Command
 * objects must be created once and shared. On first start a loading form stays current while a
 * background thread loads the feed ids.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RSSReaderMIDlet extends MIDlet implements CommandListener {
	protected Command okCommand;
	protected Command backCommand;
	protected Command cancelCommand;
	protected Command stopCommand;
	protected Command exitCommand;
	protected Image starImage;
	/**
	 * Maps feed title to Integer record id; several screens reload it, so it holds whichever load
	 * ran last.
	 */
	protected Hashtable feeds;
	private Display display;
	private List mainList;
	private FeedListScreen feedListScreen;
	private CleanUpScreen cleanUpScreen;
	private AddFeedScreen addFeedScreen;

	public RSSReaderMIDlet() {
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		stopCommand = new Command("Stop", Command.STOP, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);

		cleanUpScreen = null;
		addFeedScreen = null;
		
		try {
			starImage = Image.createImage("/images/star1.png");
		} catch (IOException ex) {
			// A missing image resource leaves starImage null.
			starImage = null;
		}
		feeds = FeedStore.loadFeedIds();
		mainList = getMainList();
	}

	//Startup
	protected final void startApp() throws MIDletStateChangeException {
		// The display is null only on the first start; a later startApp just shows the main list
		// again.
		if (display == null) {
			display = Display.getDisplay(this);
			//Show the loader screen until loading is done
			FeedLoader fl = new FeedLoader();
			display.setCurrent(fl);
			Thread t = new Thread(fl);
			t.start();
			// Polls the loader's flag once a second, so this call does not return until the ids
			// are loaded, and the main list appears only after that.
			while (!fl.isLoaded()) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			display.setCurrent(getMainList());
		} else {
			display.setCurrent(getMainList());
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void commandAction(Command command,
		Displayable displayable) {
		if (command == exitCommand) {
			notifyDestroyed();
		} else if (command == backCommand) {
			display.setCurrent(getMainList());
		} else if (command == okCommand) {
			// Choices are matched by their text, so these strings must equal the entries appended
			// in getMainList.
			String command_name = mainList.getString(mainList.getSelectedIndex());
			if (command_name.equals("Read feeds")) {
				//Read feeds
				if (feedListScreen == null) {
					feedListScreen = new FeedListScreen(this);
				} else {
					// An existing feed list is refreshed so feeds added or deleted since the last
					// visit appear.
					feedListScreen.refresh();
				}
				display.setCurrent(feedListScreen);
			} else if (command_name.equals("Add feed")) {
				//Add action
				if (addFeedScreen == null) {
					addFeedScreen = new AddFeedScreen(this);
				}
				display.setCurrent(addFeedScreen);
			} else if (command_name.equals("Settings")) {
				//Settings
			} else if (command_name.equals("Memory")) {
				//Create the form
				display.setCurrent(createMemoryForm());
			} else if (command_name.equals("Clean up")) {
				//Clean up
				if (cleanUpScreen == null) {
					cleanUpScreen = new CleanUpScreen(this);
				}
				display.setCurrent(cleanUpScreen);
			} else if (command_name.equals("About")) {
				//Create the form
				display.setCurrent(createAboutForm());
			}
		}
	}

	//Creates main list
	public final List getMainList() {
		// Created once and reused; the constructor calls this, so the list exists before any
		// command arrives.
		if (mainList == null) {
			mainList = new List("Main", Choice.IMPLICIT);
			mainList.append("Read feeds", null);
			mainList.append("Add feed", null);
			mainList.append("Memory", null);
			mainList.append("Clean up", null);
			mainList.append("About", null);
			mainList.addCommand(exitCommand);
			mainList.addCommand(okCommand);
			mainList.setCommandListener(this);
		}
		return mainList;
	}

	//Creates memory report
	private Form createMemoryForm() {
		// Built anew on every visit, so the statistics are current.
		Form memoryForm;
		//Create form & fill with memory report
		memoryForm = new Form("Memory");
		memoryForm.append(FeedStore.getStats());
		//Common commands
		memoryForm.addCommand(backCommand);
		memoryForm.setCommandListener(this);
		return memoryForm;
	}

	//Creates about form
	private Form createAboutForm() {
		// The version text comes from the MIDlet-Version application property and is read again
		// for the form title.
		StringItem appVersion = new StringItem("RSSReader v" + getAppProperty("MIDlet-Version") + "\n", "Created by:\nAlex Morgan\nalex.morgan@mail.example\n" + "http://www.feeds.example/rssr/" + "\n\nThis work is licensed under the GPL. To view a copy of this license, visit http://www.gnu.org/licenses/gpl.txt" + "\nRSSReader is using kXML2 2.1.7 released under BSD license." + "\nhttp://www.kxml.org/");
		//Create the form
		Form aboutForm = new Form("RSSReader v" + getAppProperty("MIDlet-Version"));
		//Fill with version information
		aboutForm.append(appVersion);
		//Common commands
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		return aboutForm;
	}

	/**
	 * The caller passes its own commands and listener, so the confirm form's OK and Cancel arrive
	 * at that screen's commandAction and match its identity checks.
	 */
	protected final void showConfirm(String message, CommandListener callback, Command okCommand, Command cancelCommand) {
		Form form;
		form = new Form("Confirm");
		form.append(message);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(callback);
		showScreen(form);
	}

	protected final void showScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	protected final void showAlert(Alert alertScreen, Displayable nextScreen) {
		// The alert is shown first, and the display switches to nextScreen once it is dismissed.
		display.setCurrent(alertScreen, nextScreen);
	}

	/**
	 * Loader screen shown by startApp. Its thread loads the feed ids into feeds and then reports
	 * itself loaded.
	 */
	private final class FeedLoader extends Form implements Runnable {
		/**
		 * Volatile so that startApp's polling thread sees the write made by the loader thread.
		 */
		private volatile boolean loaded = false;

		public FeedLoader() {
			super("RSSReader");
			append("Loading feeds...");
		}

		public void run() {
			// feeds is assigned before loaded is set, so once startApp sees the flag the table is
			// in place.
			feeds = FeedStore.loadFeedIds();
			loaded = true;
		}

		public boolean isLoaded() {
			return loaded;
		}
	}
}
