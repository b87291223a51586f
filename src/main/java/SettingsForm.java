/*
 * Lets the player edit the four settings through interactive gauges that run from 0 to the maxima
 * in Settings and start at the current values. The constructor builds the form and shows it at
 * once. Save copies the gauge values into the game's shared Settings object, writes them to record
 * 1 and returns to the parent screen. Back returns without changes, and any other command is
 * ignored. A game already running keeps its values, because GameCanvas reads the settings only
 * when it is built.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends Form implements CommandListener { 
    SettingsForm(Game game, Displayable parent) { 
	super("Game settings");
	this.game = game;
	this.parent = parent;
	    
	hunterSpeed = new Gauge("Hunter speed", true, Settings.MAX_SPEED, game.settings.hunterSpeed);
	mammothSpeed = new Gauge("Mammoth speed", true, Settings.MAX_SPEED, game.settings.mammothSpeed);
	nHunters = new Gauge("Number of hunters", true, Settings.MAX_HUNTERS, game.settings.nHunters);
	detectionDistance = new Gauge("Detection distance", true, Settings.MAX_DISTANCE, 
				      game.settings.detectionDistance);
	
	this.append(hunterSpeed);
	this.append(mammothSpeed);
	this.append(nHunters);
	this.append(detectionDistance);
	
	// The listener is installed here because commandAction handles both Save and Back.
	setCommandListener(this);
	this.addCommand(Game.BACK_CMD);
	this.addCommand(Game.SAVE_CMD);
	
	// The form shows itself here, so the caller does not need to keep or display it.
	Display.getDisplay(game).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable d) {
	if (c == Game.SAVE_CMD) { 
	    // Writes go into the same Settings object that Game passes to each new GameCanvas.
	    game.settings.hunterSpeed = hunterSpeed.getValue();
	    game.settings.mammothSpeed = mammothSpeed.getValue();
	    game.settings.nHunters = nHunters.getValue();
	    game.settings.detectionDistance = detectionDistance.getValue();
	    
	    game.saveSettings();
	} else if (c != Game.BACK_CMD) { 
	    return;
	}
	Display.getDisplay(game).setCurrent(parent);
    }
    
    Game game;
    Displayable parent;
    Gauge hunterSpeed;
    Gauge mammothSpeed;
    Gauge nHunters;
    Gauge detectionDistance;
}
