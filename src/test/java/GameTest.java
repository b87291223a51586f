/*
 * These tests drive the Game MIDlet through MicroEmulator's headless host. Each test gets a fresh
 * launch, waits for the main form, then sends commands and key presses through the host or
 * straight to the hunt canvas. Tests with timing use the live tick thread and poll with sleeps.
 * Rule tests first stop the tick thread and take the canvas off screen, then set hunter and
 * mammoth fields by hand, so each paint into an off-screen image runs exactly one step. The After
 * hook stops any hunt still running, so its tick thread does not carry into the next launch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test launches the MIDlet in MicroEmulator's headless host, with an empty record store in
 * memory, and sends commands and keys as the phone's soft keys and keypad do.
 */
public class GameTest {
    /**
     * Taken from MIDletBridge after each launch; its game field holds the hunt canvas once Start
     * has been sent, and is null before that.
     */
    Game game;
    /**
     * Delivers commands and key presses the way the emulator does for soft keys and the keypad.
     */
    DisplayAccess host;

    @Before
    public void launch() throws InterruptedException {
        // Runs Game from the system class loader, so the test reads the same Game class, and its
        // fields, that the emulator runs.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // No test sends a command until startApp has put up the main form.
        shown(Form.class);
    }

    @After
    public void stopHunt() {
        // Stays null when a test never starts a hunt, so there is nothing to stop.
        if (game.game != null) {
            game.game.stop();
        }
    }

    /** Waits until the host shows a screen of exactly this class. */
    Displayable shown(Class<?> type) throws InterruptedException {
        Displayable d = null;
        // Polls every 100 ms, at most 50 times, which is about five seconds. It compares exact
        // classes, so a subclass of the wanted type does not count.
        for (int i = 0; i < 50 && (d == null || d.getClass() != type); i++) {
            Thread.sleep(100);
            d = Display.getDisplay(game).getCurrent();
        }
        // On timeout this fails and reports the class last shown, or null if nothing was shown.
        assertSame(type, d == null ? null : d.getClass());
        return d;
    }

    static List<String> labels(Displayable d) throws Exception {
        // getCommands is reached through reflection with access checks turned off. It returns a
        // Vector of Command, so the labels come out in the order the commands were added.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        List<String> labels = new ArrayList<String>();
        for (Object c : (Vector<?>) commands.invoke(d)) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    static boolean tickThreadsEnd() throws InterruptedException {
        boolean ended = true;
        // Scans every live thread. Each tick thread gets up to 2 s to end, and the result stays
        // true only if all of them have ended. With no tick threads the result is true.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof GameCanvas.TickThread) {
                t.join(2000);
                ended &= !t.isAlive();
            }
        }
        return ended;
    }

    GameCanvas startHunt() throws InterruptedException {
        // Sends Start as if it came from the main form's soft key.
        host.commandAction(Game.START_CMD, game.main);
        return (GameCanvas) shown(GameCanvas.class);
    }

    /** A hunt whose tick thread has ended and that is off screen, so only step() runs its rules. */
    GameCanvas stoppedHunt() throws InterruptedException {
        GameCanvas c = startHunt();
        // Stopping first and then sending End leaves no thread and no display driving the canvas,
        // so the fields set by a test change only through step().
        c.stop();
        assertTrue(tickThreadsEnd());
        host.commandAction(Game.END_CMD, c);
        shown(Form.class);
        step(c);
        return c;
    }

    static Image step(GameCanvas c) {
        // Painting onto an image the size of the canvas runs one step of the rules. The image is
        // returned so a test can read pixels from it.
        Image screen = Image.createImage(c.width, c.height);
        c.paint(screen.getGraphics());
        return screen;
    }

    static void placeMammoth(GameCanvas c, int x, int y, int dx, int dy) {
        c.mammothRunning = true;
        // Positions are kept as fixed-point values with FRACTION_BITS fraction bits, so whole
        // pixels are shifted up. The deltas are passed unshifted, already in those units.
        c.mammothX = x << GameCanvas.FRACTION_BITS;
        c.mammothY = y << GameCanvas.FRACTION_BITS;
        c.mammothDeltaX = dx;
        c.mammothDeltaY = dy;
    }

    @Test
    public void launchShowsMainFormAndKeepsSettingsInRecordOne() throws Exception {
        Displayable main = shown(Form.class);
        assertEquals("MammothHunter", main.getTitle());
        List<String> labels = labels(main);
        assertEquals(4, labels.size());
        assertTrue(labels.containsAll(Arrays.asList("Start", "Help", "Settings", "Quit")));
        assertEquals(Game.STORE_NAME, game.store.getName());
        // One byte per setting, in this order: hunter speed, mammoth speed, number of hunters,
        // detection distance.
        assertArrayEquals(new byte[] {80, 40, 5, 30}, game.store.getRecord(1));

        // A later launch finds the store and reads record 1 back.
        game.store.setRecord(1, new byte[] {70, 20, 3, 50}, 0, 4);
        // Clearing both fields makes startApp reopen the store and read record 1 again, as a new
        // launch would.
        game.store = null;
        game.settings = null;
        game.startApp();
        assertEquals(70, game.settings.hunterSpeed);
        assertEquals(20, game.settings.mammothSpeed);
        assertEquals(3, game.settings.nHunters);
        assertEquals(50, game.settings.detectionDistance);

        // A record that cannot be read leaves the defaults, so Start still works.
        game.store.setRecord(1, new byte[] {70}, 0, 1);
        game.store = null;
        game.settings = null;
        game.startApp();
        assertEquals(5, game.settings.nHunters);
        assertEquals(5, startHunt().nHunters);
    }

    @Test
    public void startShowsHuntBuiltFromSettings() throws Exception {
        game.settings.nHunters = 3;
        game.settings.hunterSpeed = 60;
        GameCanvas c = startHunt();
        assertSame(game.game, c);
        assertEquals(Arrays.asList("End"), labels(c));
        assertEquals(40, c.delay);
        assertEquals(c.width / 2, c.pitX);
        assertEquals(c.height / 2, c.pitY);
        for (int i = 0; i < 3; i++) {
            // Hunters stand 4 pixels apart, starting 6 left of the centre, 7 pixels below the pit.
            // With three hunters that gives x at width/2-6, width/2-2 and width/2+2. Slots past
            // nHunters stay null.
            assertEquals(c.width / 2 - 6 + 4 * i, c.hunters[i].x);
            assertEquals(c.pitY + 7, c.hunters[i].y);
        }
        assertNull(c.hunters[3]);
    }

    @Test
    public void keysSteerThePickedHunter() throws Exception {
        GameCanvas c = startHunt();
        int x = c.hunters[0].x;
        // Digits pick hunters counting from 1, so '1' picks hunters[0]. LEFT then sets it walking.
        host.keyPressed('1');
        host.keyPressed(c.getKeyCode(Canvas.LEFT));
        Thread.sleep(300);
        assertTrue(c.hunters[0].x < x);
        // Picking the hunter already chosen stops it.
        host.keyPressed('1');
        Thread.sleep(100);
        assertEquals(0, c.hunters[0].dx);
    }

    @Test
    public void mammothEntersAfterTheDelayAndRuns() throws Exception {
        GameCanvas c = startHunt();
        // Allows up to about ten seconds for the mammoth to enter.
        for (int i = 0; i < 100 && !c.mammothRunning; i++) {
            Thread.sleep(100);
        }
        assertTrue(c.mammothRunning);
        int x = c.mammothX, y = c.mammothY;
        Thread.sleep(300);
        // The mammoth may move along either axis, so a change in either coordinate counts.
        assertTrue(x != c.mammothX || y != c.mammothY);
    }

    @Test
    public void endReturnsToMainForm() throws Exception {
        GameCanvas c = startHunt();
        host.commandAction(Game.END_CMD, c);
        assertSame(game.main, shown(Form.class));
        // End also stops the hunt's tick thread.
        assertTrue(tickThreadsEnd());
    }

    @Test
    public void helpShowsTextUntilDismissed() throws Exception {
        host.commandAction(Game.HELP_CMD, game.main);
        Alert help = (Alert) shown(Alert.class);
        assertEquals("Help", help.getTitle());
        assertEquals(game.helpText, help.getString());
        // FOREVER keeps the alert up until the user dismisses it.
        assertEquals(Alert.FOREVER, help.getTimeout());
        host.commandAction(Alert.DISMISS_COMMAND, help);
        assertSame(game.main, shown(Form.class));
    }

    @Test
    public void settingsSaveWritesRecordOneAndBackKeepsAll() throws Exception {
        host.commandAction(Game.SETTINGS_CMD, game.main);
        SettingsForm form = (SettingsForm) shown(SettingsForm.class);
        assertEquals(80, form.hunterSpeed.getValue());
        assertEquals(40, form.mammothSpeed.getValue());
        assertEquals(5, form.nHunters.getValue());
        assertEquals(30, form.detectionDistance.getValue());
        assertEquals(100, form.hunterSpeed.getMaxValue());
        assertEquals(100, form.mammothSpeed.getMaxValue());
        assertEquals(9, form.nHunters.getMaxValue());
        assertEquals(100, form.detectionDistance.getMaxValue());
        form.nHunters.setValue(2);
        // Back throws away the edit: both the settings and record 1 keep their old values.
        host.commandAction(Game.BACK_CMD, form);
        shown(Form.class);
        assertEquals(5, game.settings.nHunters);
        assertArrayEquals(new byte[] {80, 40, 5, 30}, game.store.getRecord(1));

        host.commandAction(Game.SETTINGS_CMD, game.main);
        form = (SettingsForm) shown(SettingsForm.class);
        assertEquals(5, form.nHunters.getValue());
        form.hunterSpeed.setValue(60);
        form.mammothSpeed.setValue(30);
        form.nHunters.setValue(2);
        form.detectionDistance.setValue(50);
        host.commandAction(Game.SAVE_CMD, form);
        shown(Form.class);
        assertArrayEquals(new byte[] {60, 30, 2, 50}, game.store.getRecord(1));
        GameCanvas c = startHunt();
        assertEquals(2, c.nHunters);
        // The detection distance is held squared, so 50 becomes 2500.
        assertEquals(50 * 50, c.detectionDistance2);
    }

    @Test
    public void pauseStopsHuntAndQuitClosesStore() throws Exception {
        GameCanvas c = startHunt();
        game.pauseApp();
        // Pausing clears the running flag and lets the tick thread end.
        assertFalse(c.running);
        assertTrue(tickThreadsEnd());

        game.startApp();
        c = startHunt();
        // Quit is sent from the hunt's parent screen. The MIDlet is destroyed, so MIDletBridge
        // moves on to another MIDlet, and the store is closed, so any call on it throws.
        host.commandAction(Game.QUIT_CMD, c.parent);
        assertTrue(tickThreadsEnd());
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        try {
            game.store.getNumRecords();
            fail("store still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }

    @Test
    public void isqrtIsTheFloorRootUpToTheIntBound() {
        assertEquals(0, GameCanvas.isqrt(0));
        assertEquals(5, GameCanvas.isqrt(30));
        assertEquals(16, GameCanvas.isqrt(256));
        // 16² = 256 is greater than 255, so the floor root is 15.
        assertEquals(15, GameCanvas.isqrt(255));
        assertEquals(32768, GameCanvas.isqrt(1 << 30));
        // 46341² is more than Integer.MAX_VALUE, so 46340 is the largest root an int can give.
        assertEquals(46340, GameCanvas.isqrt(Integer.MAX_VALUE));
    }

    @Test
    public void settingsRecordKeepsEachFieldInItsPlace() {
        Settings s = new Settings();
        s.hunterSpeed = 1;
        s.mammothSpeed = 2;
        s.nHunters = 3;
        // 100 fits in a signed byte, so pack and the byte-array constructor give back every field
        // unchanged.
        s.detectionDistance = 100;
        Settings back = new Settings(s.pack());
        assertEquals(1, back.hunterSpeed);
        assertEquals(2, back.mammothSpeed);
        assertEquals(3, back.nHunters);
        assertEquals(100, back.detectionDistance);
    }

    @Test
    public void digitsPickHuntersAndOtherKeysSetTheStep() throws Exception {
        GameCanvas c = stoppedHunt();
        c.keyPressed('2');
        // '#' sets a step of +1 on x and '*' a step of -1. Arrow keys set the step too, and a
        // vertical key clears dx, so a hunter moves along only one axis at a time.
        c.keyPressed('#');
        assertEquals(1, c.hunters[1].dx);
        // A digit beyond the five hunters picks nobody and stops the current one.
        c.keyPressed('7');
        assertEquals(1, c.current);
        assertEquals(0, c.hunters[1].dx);
        c.keyPressed('*');
        assertEquals(-1, c.hunters[1].dx);
        c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        assertEquals(1, c.hunters[1].dx);
        c.keyPressed(c.getKeyCode(Canvas.UP));
        assertEquals(-1, c.hunters[1].dy);
        assertEquals(0, c.hunters[1].dx);
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        assertEquals(1, c.hunters[1].dy);
    }

    @Test
    public void huntersStopAtMarginAndEachOtherAndFallIntoPit() throws Exception {
        GameCanvas c = stoppedHunt();
        Hunter margin = c.hunters[0], blocked = c.hunters[3], faller = c.hunters[4];
        // The margin hunter at x=2 moving left stays at 2 and stops. Hunter 3 moving left toward
        // hunter 2, 4 pixels away, is blocked and stops. The faller starts 6 pixels above the pit
        // moving down, falls in, and its slot becomes null.
        margin.x = 2;
        margin.dx = -1;
        blocked.dx = -1;
        int x = blocked.x;
        faller.x = c.pitX;
        faller.y = c.pitY - 6;
        faller.dy = 1;
        step(c);
        assertEquals(2, margin.x);
        assertEquals(0, margin.dx);
        assertEquals(x, blocked.x);
        assertEquals(0, blocked.dx);
        assertNull(c.hunters[4]);
    }

    @Test
    public void mammothKillsNearHunterAndTurnsFromDetectedOne() throws Exception {
        GameCanvas c = stoppedHunt();
        Hunter victim = c.hunters[2];
        // A mammoth 6 pixels from the victim kills it. The victim's spot is painted red; the mask
        // drops the alpha byte.
        placeMammoth(c, victim.x + 6, victim.y, 0, -128);
        Image screen = step(c);
        assertNull(c.hunters[2]);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, victim.x, victim.y, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);

        Hunter scout = c.hunters[0];
        // The scout is 20 pixels left of the mammoth, inside the default detection distance of 30.
        // The mammoth turns to run right and keeps its step of 128.
        scout.x = 20;
        scout.y = 40;
        placeMammoth(c, 40, 40, 0, -128);
        step(c);
        assertEquals(128, c.mammothDeltaX);
        assertEquals(0, c.mammothDeltaY);
    }

    @Test
    public void mammothRunsAwayAtMarginAndAnotherEntersAwayFromHuntersAndPit() throws Exception {
        GameCanvas c = stoppedHunt();
        // A mammoth at the left edge that keeps moving left leaves the field.
        placeMammoth(c, GameCanvas.MAMMOTH_RADIUS, 40, -128, 0);
        step(c);
        assertFalse(c.mammothRunning);
        // Hunters along the left edge leave gaps that a careless entry would hit.
        for (int i = 0; i < c.nHunters; i++) {
            c.hunters[i].x = GameCanvas.MAMMOTH_RADIUS;
            c.hunters[i].y = 20 + 30 * i;
        }
        // The running flag lets tick() apply the rules. The mammoth stays away for
        // MAMMOTH_ABSENT_DELAY ticks, and the next tick brings it back.
        c.running = true;
        for (int i = 0; i < GameCanvas.MAMMOTH_ABSENT_DELAY; i++) {
            c.tick();
        }
        assertFalse(c.mammothRunning);
        for (int n = 0; n < 200; n++) {
            c.tick();
            assertTrue(c.mammothRunning);
            int x = c.mammothX >> 8, y = c.mammothY >> 8;
            // Each entry point is checked: more than 7 pixels from the pit on each axis, more than
            // 10 pixels from every hunter (10² = 100), and with deltas whose sum has magnitude
            // 128, as for a move along one axis.
            assertTrue(Math.abs(x - c.pitX) > 7 && Math.abs(y - c.pitY) > 7);
            for (int i = 0; i < c.nHunters; i++) {
                int dx = x - c.hunters[i].x, dy = y - c.hunters[i].y;
                assertTrue(dx * dx + dy * dy > 100);
            }
            assertEquals(128, Math.abs(c.mammothDeltaX + c.mammothDeltaY));
            // Clearing both fields lets the next tick bring in a new mammoth, so 200 separate
            // entries are checked.
            c.mammothRunning = false;
            c.mammothAbsentDelay = 0;
        }
        c.stop();
    }

    @Test
    public void mammothInPitEndsHuntWithAlertBackToMainForm() throws Exception {
        GameCanvas c = stoppedHunt();
        for (int i = 0; i < c.nHunters; i++) {
            // With every hunter removed, nothing can kill or turn the mammoth. Starting 8 pixels
            // above the pit with a downward step of 256, it reaches the pit in this step.
            c.hunters[i] = null;
        }
        placeMammoth(c, c.pitX, c.pitY - 8, 0, 256);
        c.running = true;
        step(c);
        assertFalse(c.running);
        // The game-over alert leads back to the main form once it is dismissed.
        Alert over = (Alert) shown(Alert.class);
        assertEquals("Mammoth in pit", over.getTitle());
        host.commandAction(Alert.DISMISS_COMMAND, over);
        assertSame(game.main, shown(Form.class));
    }
}
