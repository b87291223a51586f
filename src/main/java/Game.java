/*
 * Runs the application: it shows a main form with the logo and Start, Help, Settings and Quit
 * commands, keeps the game settings in a record store, and opens a game canvas or a settings form
 * on command. startApp installs this object as the command listener, shows the form and opens the
 * store the first time it runs. The packed settings live in record 1, which is written once when
 * the store is created and overwritten on each save. pauseApp and destroyApp stop a running
 * canvas, and destroyApp also closes the store.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Game extends MIDlet implements CommandListener { 
    /**
     * Commands are matched by identity in every commandAction, so GameCanvas and SettingsForm must
     * use these shared instances.
     */
    static Command END_CMD     = new Command("End", Command.BACK, 1);
    static Command QUIT_CMD    = new Command("Quit", Command.SCREEN, 4);
    static Command HELP_CMD    = new Command("Help", Command.HELP, 3);
    static Command SETTINGS_CMD= new Command("Settings", Command.SCREEN, 2);
    static Command START_CMD   = new Command("Start", Command.BACK, 1);
    static Command BACK_CMD    = new Command("Back", Command.BACK, 1);
    static Command SAVE_CMD    = new Command("Save", Command.OK, 1);

    public Game() { 
	// logoImage is loaded in the static initializer and stays null if that load failed.
	main.append(new ImageItem(null, logoImage,ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER,
				  "Mammoth Hunter"));
	main.addCommand(START_CMD);
	main.addCommand(HELP_CMD);
	main.addCommand(SETTINGS_CMD);
	main.addCommand(QUIT_CMD);
    }

    protected void destroyApp(boolean unconditional) { 
	if (game != null) { 
	    game.stop();
	}
	closeStore();
	main = null;
    }

    protected void pauseApp() { 
	if (game != null) { 
	    game.stop();
	}
    }

    protected void startApp() { 
	main.setCommandListener(this);
	Display.getDisplay(this).setCurrent(main);
        // store is null only before the first successful open, so resuming after a pause does not
        // reopen it.
        if (store == null) { 
	    openStore();
	}
    }

    private void openStore() {
	try { 
	    try { 
		// Opening without create throws RecordStoreNotFoundException on first run, which sends
		// control to the branch that creates the store and writes default settings.
		store = RecordStore.openRecordStore(STORE_NAME, false);
		loadSettings();
	    } catch (RecordStoreNotFoundException ex) { 
		store = RecordStore.openRecordStore(STORE_NAME, true);
		initializeSettings();
	    }
	} catch (Exception ex) { 
	    settings = new Settings();
	}
    }
  
    private void closeStore() {
	try { 
	    if (store != null) { 
		store.closeRecordStore();
	    }
	} catch (Exception ex) {}
    }

    private void initializeSettings() {
	settings = new Settings();
	byte[] data = settings.pack();
	try { 
	    // The first record added to a new store gets ID 1, which loadSettings and saveSettings
	    // read and overwrite.
	    store.addRecord(data, 0, data.length);
	} catch (Exception ex) {}
    }
    
    private void loadSettings() {
	try { 
	    // A missing or unreadable record falls back to the defaults.
	    settings = new Settings(store.getRecord(1));
	} catch (Exception ex) { 
	    settings = new Settings();
	}
    }

    void saveSettings() {
	byte[] data = settings.pack();
	try { 
	    store.setRecord(1, data, 0, data.length);
	} catch (Exception ex) {}
    }


    public void commandAction(Command c, Displayable d) { 
	if (c == START_CMD) {
	    // A new canvas is built on every Start from the current settings, so changes made in the
	    // settings form apply to the next game.
	    game = new GameCanvas(Display.getDisplay(this),main,settings);
	    game.start();
	} else if (c == HELP_CMD) { 
	    Alert alert = new Alert("Help", helpText, null, AlertType.INFO);
	    alert.setTimeout(Alert.FOREVER);
	    // After the alert is dismissed the display returns to the main form.
	    Display.getDisplay(this).setCurrent(alert, main);
	} else if (c == QUIT_CMD) { 
	    // destroyApp is called explicitly because the platform does not call it when the
	    // application ends itself with notifyDestroyed.
	    destroyApp(true);
	    notifyDestroyed();
	} else if (c == SETTINGS_CMD) { 
	    // The settings form shows itself from its constructor, so no reference is kept.
	    new SettingsForm(this, main);
	}
    }

    String helpText = "Use [1-9] keys to choose a hunter and specify his direction"+
	" with cursor keys";
    static Image logoImage;
    Form main = new Form("MammothHunter");

    RecordStore store;
    GameCanvas game;
    Settings settings;

    static final String STORE_NAME = "Mammoth.001";
    static final int LOGO_TIMEOUT = 3000;

    static { 
	try {
	    logoImage = Image.createImage("/logo.png");
	} catch (IOException ex) { }
    }
}
