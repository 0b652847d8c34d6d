/*
 * Lists a feed's items, with a star image on unread ones, and shows a detail form for the chosen
 * item. Building the list marks every item read and saves the feed, so a star shows only the first
 * time an item is listed. One listener serves both the list and the form, and showingItem decides
 * whether Back returns to the list or to the feed menu. From the form, an item's plain http link
 * can be saved as a new feed.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class ItemList extends List implements CommandListener {
	private RSSReaderMIDlet midlet;

	private Command readCommand;
	private Command linkCommand;
	/**
	 * Links a row's text back to its item. Items with equal titles share one key, and the last one
	 * wins.
	 */
	private Hashtable itemsByTitle;
	private Feed feed;
	private FeedListScreen feedList;
	private Form itemForm;
	private Calendar calendar;
	private boolean showingItem;
	/**
	 * This is the item shown on the form. The link command is only offered there, so it reads this
	 * field.
	 */
	private Item selectedItem;
	

	public ItemList(RSSReaderMIDlet midlet, FeedListScreen feedList, Feed feed) {
		super(feed.getTitle(), List.IMPLICIT);
		this.midlet = midlet;
		this.feed = feed;
		this.feedList = feedList;
		readCommand = new Command("Read", Command.OK, 1);
		itemsByTitle = new Hashtable();
		addCommand(midlet.backCommand);
		setCommandListener(this);
		showingItem = false;
		refreshItems();
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == midlet.backCommand) {
			if (showingItem) {
				showingItem = false;
				midlet.showScreen(this);
			} else {
				midlet.showScreen(this.feedList.createFeedMenu());
			}
		} else if (c == readCommand) {
			// Read is added only when items exist, so the "(No items found)" row is never looked
			// up.
			String itemTitle = getString(getSelectedIndex());
			selectedItem = (Item) itemsByTitle.get(itemTitle);
			if (selectedItem != null) {
				showingItem = true;
				midlet.showScreen(buildItemForm(selectedItem));
			} else {
				Alert alert = new Alert("Item not found", "The item you requested could not be found!", null, AlertType.ERROR);
				midlet.showAlert(alert, this);
			}
		} else if (c == linkCommand) {
			// The new feed has id -1, so saveFeed adds it as a new record that uses the item's
			// link as its URL.
			Feed f = new Feed();
			f.setTitle(selectedItem.getTitle());
			f.setUrl(selectedItem.getLink());
			FeedStore.saveFeed(f);
			showingItem = false;
			midlet.showScreen(this);
		}
	}
	
	private void refreshItems() {
		// Deleting index 0 once per row empties the list.
		int size = size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				delete(0);
			}
		}
		// Read is removed first and added back only when items are listed.
		removeCommand(readCommand);
		if (feed == null || feed.getItemCount() == 0) {
			append("(No items found)", null);
			return;
		}
		int count = feed.getItemCount();
		boolean noneUnseen = true;
		itemsByTitle.clear();
		addCommand(readCommand);
		for (int i = 0; i < count; i++) {
			Item item = feed.getItem(i);
			if (item.isRead()) {
				append(item.getTitle(), null);
			} else {
				append(item.getTitle(), midlet.starImage);
			}
			// The icon is chosen before the flag is set, so this view still shows the star but the
			// next build will not.
			item.setRead(true);
			noneUnseen = false;
			this.itemsByTitle.put(item.getTitle(), item);
		}
		// persist the read flags
		if (!noneUnseen) {
			FeedStore.saveFeed(feed);
		}
	}
	
    private Form buildItemForm(Item item) {
        // One form is created on first use and then reused, and its contents and link command are
        // reset on each call.
        if (this.itemForm == null) {
        	this.itemForm = new Form(item.getTitle());
        	this.itemForm.addCommand(midlet.backCommand);
        	this.itemForm.setCommandListener(this);
        }
        this.itemForm.setTitle(item.getTitle());
        while (this.itemForm.size() > 0) {
        	this.itemForm.delete(0);
        }
        if (linkCommand != null) {
        	this.itemForm.removeCommand(linkCommand);
        }
        String text = "";
        // The description is preferred, and the title is used when the description is empty.
        if (!item.getDescription().equals("")) {
        	text = item.getDescription();
        } else {
        	text = item.getTitle();
        }
        text += "\n";
        if (!item.getLink().equals("")) {
        	// only a plain http URL can be offered as a new feed
        	if (item.getLink().startsWith("http://") && 
        			item.getLink().indexOf(" ") == -1) {
        		if (linkCommand == null) {
                	linkCommand = new Command("Add link as feed", Command.OK, 1);
        		}
            	text += "\nLink: "+item.getLink();
        		itemForm.addCommand(linkCommand);
        	} else {
            	text += "\nLink: "+item.getLink();
        	}
        }
        
        if (calendar == null) {
        	calendar = Calendar.getInstance();
        }
        // The date and time are not zero-padded, so seven minutes past nine shows as 9:7.
        calendar.setTime(new Date(item.getDownloaded()));
        
    	text += "\nDownloaded: "+calendar.get(Calendar.DAY_OF_MONTH)+"/";
    	text += (calendar.get(Calendar.MONTH)+1)+" ";
    	text += calendar.get(Calendar.YEAR)+" ";
    	text += calendar.get(Calendar.HOUR_OF_DAY)+":";
    	text += calendar.get(Calendar.MINUTE);
    	
    	text += " ("+formatAge(item.getDownloaded(), System.currentTimeMillis())+")";
        
        this.itemForm.append(text);
        return this.itemForm;
    }
    
    /**
     * Each unit appears once the difference reaches it, and lower units are shown even when zero.
     * For example, 90061000 ms gives "1d 1h 1m 1s ago", and exactly one hour gives "1h 0m 0s ago".
     * Anything under a second, including a negative difference, gives only "ago".
     */
    public static String formatAge(long since, long now) {
    	long diff = now - since;
    	String age = "";
    	
    	if (diff >= 24*60*60*1000) {
    		age += (diff / (24*60*60*1000))+"d ";
    	} 
    	if (diff >= 60*60*1000) {
    		age += ((diff % (24*60*60*1000)) / (60*60*1000))+"h ";
    	}
    	if (diff >= 60*1000) {
    		age += ((diff % (60*60*1000)) / (60*1000))+"m ";
    	}
    	if (diff >= 1000) {
    		age += ((diff % (60*1000)) / (1000))+"s ";
    	}
		age += "ago";
		
		return age;
		
    }
}
