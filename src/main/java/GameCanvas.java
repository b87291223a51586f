/*
 * Runs one round of the hunt: hunters move one pixel per tick in the direction set by keys, a
 * mammoth enters from a random edge and flees nearby hunters, and the round ends when the mammoth
 * reaches the central pit. A TickThread calls tick, then sleeps for delay milliseconds. tick
 * counts down until a mammoth appears, places it and requests a repaint. paint performs every
 * move, collision, kill and escape while drawing, so the game advances once per paint. The
 * mammoth's position and speed are fixed-point values with FRACTION_BITS fractional bits. stop
 * clears running, which makes the next tick return false and ends the thread.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener { 
    public GameCanvas(Display display, Displayable parent, Settings settings) { 
	this.display = display;
	this.parent = parent;
	this.nHunters = settings.nHunters;
	// A faster hunter speed gives a shorter sleep per tick: the defaults give 100 - 80 = 20 ms.
	delay = Settings.MAX_SPEED - settings.hunterSpeed;
	// Mammoth speed is expressed relative to hunter speed in fixed point: the defaults give (40 <<
	// 8) / 80 = 128, which is half a pixel per tick while hunters move one pixel.
	mammothSpeed = (settings.mammothSpeed << FRACTION_BITS) / settings.hunterSpeed;
	hunters = new Hunter[Settings.MAX_HUNTERS];
	width = getWidth();
	height = getHeight();
	pitX = width/2;
	pitY = height/2;
	rand = new Random();
	// The detection distance is kept squared so that it can be compared with squared distances
	// without a square root.
	detectionDistance2 = settings.detectionDistance * settings.detectionDistance;
	current = 0;

	// Hunters are placed in a row centred horizontally just below the pit, 2*HUNTER_RADIUS apart:
	// with 5 hunters the row starts at width/2 - 10, at height/2 + 7.
	int x = width/2 - nHunters*HUNTER_RADIUS;
	int y = height/2 + PIT_RADIUS + MAMMOTH_RADIUS;
	for (int i = 0; i < nHunters; i++) { 
	    hunters[i] = new Hunter(x, y);
	    x += 2*HUNTER_RADIUS;
	}
	mammothRunning = false;
	mammothAbsentDelay = MAMMOTH_ABSENT_DELAY;
	addCommand(Game.END_CMD);
	// The first paint clears the whole canvas and draws every sprite; later paints redraw only the
	// areas that change.
	repaintAll = true;
    }

    void start() { 
	running = true;
	new TickThread(this).start();
	setCommandListener(this);
	display.setCurrent(this); 
    }
    
    void stop() { 
	running = false;
    }

    boolean tick() { 
	if (running) { 
	    // mammothAbsentDelay counts down in ticks, so a mammoth appears 100 ticks after the start
	    // and again 100 ticks after each escape.
	    if (!mammothRunning && --mammothAbsentDelay < 0) { 
		int speed = mammothSpeed*DELTA;
		int x,y;
		do { 
		    // The low two bits of r choose the edge, and the other 30 bits, made non-negative by
		    // >>>, choose a position along it that keeps the mammoth fully inside: with height
		    // 100, y falls in 4..95.
		    int r = rand.nextInt();
		    switch (r & 3) { 
		    case 0: 
			x = MAMMOTH_RADIUS;
			y = MAMMOTH_RADIUS + (r >>> 2) % (height-2*MAMMOTH_RADIUS);
			mammothDeltaX = speed;
			mammothDeltaY = 0;
			break;
		    case 1: 
			x = width - MAMMOTH_RADIUS;
			y = MAMMOTH_RADIUS + (r >>> 2) % (height-2*MAMMOTH_RADIUS);
			mammothDeltaX = -speed;
			mammothDeltaY = 0;
			break;
		    case 2: 
			x = MAMMOTH_RADIUS + (r >>> 2) % (width-2*MAMMOTH_RADIUS);
			y = MAMMOTH_RADIUS;
			mammothDeltaX = 0;
			mammothDeltaY = speed;
			break;
		    default: 
			x = MAMMOTH_RADIUS + (r >>> 2) % (width-2*MAMMOTH_RADIUS);
			y = height - MAMMOTH_RADIUS;
			mammothDeltaX = 0;
			mammothDeltaY = -speed;
			break;
		    }
		    // This finds the nearest hunter's squared distance; it stays Integer.MAX_VALUE when no
		    // hunters remain, so the distance test then passes.
		    int distance2 = Integer.MAX_VALUE;
		    for (int i = 0, nHunters = this.nHunters; i < nHunters; i++) {
			Hunter h = hunters[i];
			if (h != null) { 
			    int d = (x-h.x)*(x-h.x) + (y-h.y)*(y-h.y);
			    if (d < distance2) { 
				distance2 = d;
			    }
			}
		    }
		    // The loop retries until the start point is more than 10 px from every hunter and lies
		    // outside both the horizontal and the vertical band of half-width 7 around the pit
		    // centre.
		    if (distance2 > 100 &&
			(y-pitY)*(y-pitY) > (MAMMOTH_RADIUS+PIT_RADIUS)*(MAMMOTH_RADIUS+PIT_RADIUS) &&
			(x-pitX)*(x-pitX) > (MAMMOTH_RADIUS+PIT_RADIUS)*(MAMMOTH_RADIUS+PIT_RADIUS)) 
		    { 
			break;
		    }
		} while(true);
		// The start point is converted from pixels to fixed point.
		mammothX = x << FRACTION_BITS;
		mammothY = y << FRACTION_BITS;
		mammothRunning = true;
	    }
	    repaint();
	    return true;
	}
	return false;
    }

    /**
     * Integer floor square root by binary search. x/32 + 8 is never below the root (equal at x =
     * 256), so it is a valid upper bound. It is capped at 0xB504 = 46340, the largest m whose m*m
     * fits an int. isqrt(30) = 5, isqrt(0) = 0.
     */
    final static int isqrt(int x) { 
	int l = 1;
	int r = (x >>> 5) + 8;
	if (r > 0xB504) { 
	    r = 0xB504;
	}
	do { 
	    int m = (l + r) >>> 1;
	    if (m*m > x) { 
		r = m-1;
	    } else { 
		l = m+1;
	    }
	} while (r >= l);
	// When the loop ends, l-1 is the largest m with m*m <= x.
	return l-1;
    }

    protected void paint(Graphics g) { 
	int nHunters = this.nHunters;

	g.setColor(WHITE);
	if (repaintAll) { 
	    g.fillRect(0, 0, width, height);
	    g.drawImage(pitImage, pitX-PIT_RADIUS, pitY-PIT_RADIUS, Graphics.TOP|Graphics.LEFT);
	
	    for (int i = 0; i < nHunters; i++) { 
		g.drawImage(hunterImage, hunters[i].x-HUNTER_RADIUS, hunters[i].y-HUNTER_RADIUS, 
			    Graphics.TOP|Graphics.LEFT);
	    }
	    repaintAll = false;
	}
	// Each moving hunter tries one step: the step is cancelled at the screen margin, and also when
	// it would come within 2*HUNTER_RADIUS of another hunter. A hunter whose step comes within
	// HUNTER_RADIUS+PIT_RADIUS of the pit centre is removed.
	for (int i = 0; i < nHunters; i++) { 
	    Hunter h = hunters[i];
	    if (h != null && (h.dx != 0 || h.dy != 0)) { 
		int tx = h.x + h.dx;
		int ty = h.y + h.dy;
		if (tx < HUNTER_RADIUS || tx+HUNTER_RADIUS >= width || 
		    ty < HUNTER_RADIUS || ty+HUNTER_RADIUS >= height)
		{ 
		    System.out.println("Hunter "+i+" near the margine");
		    h.dx = 0;
		    h.dy = 0;
		    continue;
		}
		for (int j = 0; j < nHunters; j++) { 
		    if (i == j || hunters[j] == null) { 
			continue;
		    }
		    int distance2 = (hunters[j].x - tx)*(hunters[j].x - tx) + 
			(hunters[j].y - ty)*(hunters[j].y - ty);
		    if (distance2 <= 4*HUNTER_RADIUS*HUNTER_RADIUS) { 
			h.dx = 0;
			h.dy = 0;
			System.out.println("Hunters "+i+" and "+j+" are knocked");
			// tx = -1 marks a blocked step so that no redraw follows; an in-bounds tx is always at
			// least HUNTER_RADIUS, so the marker cannot clash with a real position.
			tx = -1;
			break;
		    }
		}
		if (tx >= 0) { 
		    // Remove current hunter image:
		    g.fillRect(h.x-HUNTER_RADIUS, h.y-HUNTER_RADIUS, 2*HUNTER_RADIUS, 2*HUNTER_RADIUS);
		    if ((tx - pitX)*(tx - pitX) + (ty - pitY)*(ty - pitY)
			<= (HUNTER_RADIUS+PIT_RADIUS)*(HUNTER_RADIUS+PIT_RADIUS))
			{ 
			    System.out.println("Hunters "+i+" fall into the pit");
			    // The slot is set to null rather than compacted, which is why every loop over
			    // hunters checks for null.
			    hunters[i] = null;
			} else { 
			    // Paint hunter at the new position
			    h.x = tx;
			    h.y = ty;
			    g.drawImage(hunterImage, tx-HUNTER_RADIUS, ty-HUNTER_RADIUS,
					Graphics.TOP|Graphics.LEFT);
			}
		}
	    }
	}
	if (mammothRunning) { 
	    int deltaX = 0;
	    int deltaY = 0;
	    int curX = mammothX >>> FRACTION_BITS;
	    int curY = mammothY >>> FRACTION_BITS;

	    for (int i = 0; i < nHunters; i++) { 
		Hunter h = hunters[i];
		if (h != null) { 
		    int hx = h.x;
		    int hy = h.y;
		    int distance2 = (hx - curX)*(hx - curX) + (hy - curY)*(hy - curY);
		    // A hunter whose centre is within 8 px of the mammoth's centre is killed: its dead
		    // image is drawn and its slot is cleared.
		    if (distance2 <= (2*MAMMOTH_RADIUS)*(2*MAMMOTH_RADIUS))
		    { // mammoth killed hunter
			g.drawImage(deadImage, hx-HUNTER_RADIUS, hy-HUNTER_RADIUS, 
				    Graphics.TOP|Graphics.LEFT);
			System.out.println("Hunters "+i+" is killed by mammoth");
			hunters[i] = null;
			continue;
		    }
		    // Each hunter within detection range pushes the mammoth away along the line between
		    // them, with strength D²/d². For example, at D = 30 a hunter 10 px to the left adds
		    // (10*900 << 8) / 100 / 10 = 2304, which is 9.0 in fixed point.
		    if (distance2 <= detectionDistance2) { 
			int distance = isqrt(distance2);
			deltaX += ((curX - hx)*detectionDistance2 << FRACTION_BITS) / distance2 / distance;
			deltaY += ((curY - hy)*detectionDistance2 << FRACTION_BITS) / distance2 / distance;
		    }
		}
	    }
	    // The summed push is rescaled to the mammoth's speed: a push of (2304, 0) gives norm 2304
	    // and a step of 128. The new direction is kept for later ticks.
	    if (deltaX != 0 || deltaY != 0) { 
		int norm = isqrt(deltaX*deltaX + deltaY*deltaY);
		mammothDeltaX = DELTA*deltaX*mammothSpeed/norm;
		mammothDeltaY = DELTA*deltaY*mammothSpeed/norm;
		mammothX += mammothDeltaX;
		mammothY += mammothDeltaY;
	    } else { 
		// With no hunter in range, the mammoth keeps its last velocity.
		mammothX += mammothDeltaX;
		mammothY += mammothDeltaY;
	    }
	    int newX = mammothX >>> FRACTION_BITS;
	    int newY = mammothY >>> FRACTION_BITS;
	    // The mammoth is erased and redrawn only when its whole-pixel position changes; at a speed
	    // of 128 that happens every second tick.
	    if (newX != curX || newY != curY) { 
		g.fillRect(curX-MAMMOTH_RADIUS, curY-MAMMOTH_RADIUS, 
			   2*MAMMOTH_RADIUS, 2*MAMMOTH_RADIUS);
		// Once the mammoth crosses the margin it escapes and is not drawn, and the countdown for
		// the next mammoth restarts.
		if (newX < MAMMOTH_RADIUS || newX+MAMMOTH_RADIUS >= width || 
		    newY < MAMMOTH_RADIUS || newY+MAMMOTH_RADIUS >= height)
		{ 
		    System.out.println("Mammoth run away");
		    mammothAbsentDelay = MAMMOTH_ABSENT_DELAY;
		    mammothRunning = false;
		    return;
		}
		if ((newX - pitX)*(newX - pitX) + (newY - pitY)*(newY - pitY)
		    <= (MAMMOTH_RADIUS+PIT_RADIUS)*(MAMMOTH_RADIUS+PIT_RADIUS))
		{ 
		    gameOver();
		    return;
		}
		g.drawImage(mammothImage, newX-MAMMOTH_RADIUS, newY-MAMMOTH_RADIUS, 
			    Graphics.TOP|Graphics.LEFT);
	    }
	}
    }  	

    /**
     * Digit keys select the hunter with that number, but only among the hunters placed, and stop
     * the selected hunter even when the selection is refused. * and # set a left or right step,
     * and any other key is mapped to a game action for the four directions.
     */
    public void keyPressed(int keyCode) { 
	switch (keyCode) { 
	case '1':
	case '2':
	case '3':
	case '4':
	case '5':
	case '6':
	case '7':
	case '8':
	case '9':
	    if (keyCode - '1' < nHunters) { 
		current = keyCode - '1';
	    }
	    if (hunters[current] != null) { 
		hunters[current].dx = 0;
		hunters[current].dy = 0;
	    }
	    break;
	case '*':
	    if (hunters[current] != null) { 
		hunters[current].dx = -DELTA;
		hunters[current].dy = 0;
	    }
	    break;
	case '#':
	    if (hunters[current] != null) { 
		hunters[current].dx = DELTA;
		hunters[current].dy = 0;
	    }
	    break;
	default: 
	    switch (getGameAction(keyCode)) { 
	    case LEFT:
		if (hunters[current] != null) { 
		    hunters[current].dx = -DELTA;
		    hunters[current].dy = 0;
		}
		break;
	    case RIGHT:
		if (hunters[current] != null) { 
		    hunters[current].dx = DELTA;
		    hunters[current].dy = 0;
		}
		break;
	    case UP:
		if (hunters[current] != null) { 
		    hunters[current].dx = 0;
		    hunters[current].dy = -DELTA;
		}
		break;
	    case DOWN:
		if (hunters[current] != null) { 
		    hunters[current].dx = 0;
		    hunters[current].dy = DELTA;
		}
		break;
	    }
	}
    }

    /**
     * Stopping ends the tick thread, and the alert returns to the main form once it is dismissed.
     */
    void gameOver() { 
	stop();
	Alert alert = new Alert("Mammoth in pit", 
				"In this way all mammoths at the Earth were killed", 
				null, AlertType.INFO);
	alert.setTimeout(Alert.FOREVER);
	display.setCurrent(alert, parent);
    }

    /**
     * End returns to the main form; this canvas is then left unused, since each Start builds a new
     * one.
     */
    public void commandAction(Command c, Displayable d) { 
	if (c == Game.END_CMD) {
	    stop();
	    display.setCurrent(parent);
	}
    }

    static class TickThread extends Thread { 
	private final GameCanvas canvas;

	TickThread(GameCanvas canvas) { 
	    this.canvas = canvas;
	}

	/**
	 * The loop ends when tick sees running cleared; a stop made during the sleep takes effect at
	 * the next tick.
	 */
	public void run() { 
	    try { 
		while (canvas.tick()) { 
		    Thread.sleep(canvas.delay);
		}
	    } catch (InterruptedException ex) {}
	} 	    	    
    }

    Display display;
    Displayable parent;
    Hunter[] hunters;
    int width, height, nHunters, delay;
    int current;
    int pitX, pitY;
    int mammothX, mammothY, mammothDeltaX, mammothDeltaY;
    int mammothSpeed;
    int detectionDistance2;
    int mammothAbsentDelay;
    /**
     * running is written on the UI thread and read by the TickThread.
     */
    boolean repaintAll, mammothRunning, running;

    Random rand;

    static Image hunterImage;
    static Image mammothImage;
    static Image pitImage;
    static Image deadImage;
    
    static final int WHITE = 0xFFFFFF;
    static final int PIT_RADIUS = 3;
    static final int MAMMOTH_RADIUS = 4;
    static final int HUNTER_RADIUS = 2;
    static final int DELTA = 1;
    /**
     * With 8 fractional bits, 256 fixed-point units make one pixel.
     */
    static final int FRACTION_BITS = 8;
    static final int MAMMOTH_ABSENT_DELAY = 100;


    static {
	try {
	    // If one load throws, that image and those after it stay null.
	    hunterImage = Image.createImage("/hunter.png");
	    mammothImage = Image.createImage("/mammoth.png");
	    pitImage = Image.createImage("/pit.png");
	    deadImage = Image.createImage("/dead.png");
	} catch (IOException ex)  { 
        }
    }
}
