/*
 * Offers five deletion scopes over stored feeds and items, each behind a confirmation. OK is
 * handled twice: on this list it records the chosen scope in deleteMode and opens a confirm form,
 * and that form's OK returns here with deleteMode set, which runs the deletion and shows a report
 * alert. Cancel from the confirm form clears deleteMode and returns to this list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CleanUpScreen extends List implements CommandListener {
	private RSSReaderMIDlet midlet;
	/**
	 * 0 means nothing is pending; 1 to 5 match the five entries in the order they are appended.
	 */
	private int deleteMode;

	public CleanUpScreen(RSSReaderMIDlet midlet) {
		super("Delete", Choice.IMPLICIT);
		this.midlet = midlet;

		addCommand(this.midlet.backCommand);
		addCommand(this.midlet.okCommand);
		setCommandListener(this);

		deleteMode = 0;
		append("All feeds & items", null);
		append("All items", null);
		append("Items >1 day old", null);
		append("Items >2 days old", null);
		append("Items >1 week old", null);
	}

	public final void commandAction(Command action, Displayable displayable) {
		if (action == midlet.backCommand) {
			midlet.showScreen(midlet.getMainList());
			return;
		} else if (action == midlet.cancelCommand) {
			midlet.showScreen(this);
			deleteMode = 0;
			return;
		} else if (action == midlet.okCommand) {
			String report = null;
			String option = getString(getSelectedIndex());
			Alert a = null;
			//A confirmed deletion gets a result alert
			if (deleteMode != 0) {
				a = new Alert("Deleted");
				a.setTimeout(Alert.FOREVER);
				a.setType(AlertType.INFO);
			}
			if (deleteMode == 1) {
				//Delete all feeds
				report = FeedStore.deleteSummary();
			} else if (deleteMode == 2) {
				//Delete all items
				report = FeedStore.deleteItemsSummary();
			} else if (deleteMode == 3) {
				//Delete old items
				report = FeedStore.deleteItems(new ItemFilter(ItemFilter.ALL_FEEDS, (System.currentTimeMillis() - 86400000L), ItemFilter.ANY_STATE));
			} else if (deleteMode == 4) {
				// The cutoff is the current time minus a span in milliseconds: 86400000 is
				// 24×60×60×1000, one day, so this mode subtracts two days and the next (604800000)
				// seven days.
				report = FeedStore.deleteItems(new ItemFilter(ItemFilter.ALL_FEEDS, (System.currentTimeMillis() - 172800000L), ItemFilter.ANY_STATE));
			} else if (deleteMode == 5) {
				report = FeedStore.deleteItems(new ItemFilter(ItemFilter.ALL_FEEDS, (System.currentTimeMillis() - 604800000L), ItemFilter.ANY_STATE));
			} else if (option.equals("All feeds & items")) {
				deleteMode = 1;
				midlet.showConfirm("Are you sure you want to delete all feeds and items?", this, midlet.okCommand, midlet.cancelCommand);
				return;
			} else if (option.equals("All items")) {
				deleteMode = 2;
				midlet.showConfirm("Are you sure you want to delete all items?", this, midlet.okCommand, midlet.cancelCommand);
				return;
			} else if (option.equals("Items >1 day old")) {
				deleteMode = 3;
				midlet.showConfirm("Are you sure you want to delete these items?", this, midlet.okCommand, midlet.cancelCommand);
				return;
			} else if (option.equals("Items >2 days old")) {
				deleteMode = 4;
				midlet.showConfirm("Are you sure you want to delete these items?", this, midlet.okCommand, midlet.cancelCommand);
				return;
			} else if (option.equals("Items >1 week old")) {
				deleteMode = 5;
				midlet.showConfirm("Are you sure you want to delete these items?", this, midlet.okCommand, midlet.cancelCommand);
				return;
			}
			// deleteMode is cleared only when a report came back.
			if (report != null) {
				deleteMode = 0;
				a.setString(report);
				midlet.showAlert(a, this);
			}
		}
	}
}
