/*
 * Shares one panel, shown in an AWT Frame, across all tests: it is opened once before the class
 * and its window is disposed after. Before each test the panel is stopped, set to loop, rewound to
 * frame 0 and given a listener that queues each FSCommand as "command|args"; after each test that
 * listener is removed. Tests that watch FSCommands or playback wait on the queue or loop with
 * short sleeps up to a limit. Tests that need their own panel build it with show and dispose its
 * window themselves.
 */
package com.elreria.jflashplayer;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs FlashPanel, shown in a window, on the stand-in control (stubs/jflash) and
 * example1.swf: 4 frames at 2 frames a second, frame 2 labelled "greet" with an FSCommand.
 */
public class FlashPanelTest {
    static final File MOVIE = new File("example1.swf");
    /**
     * Matches the listener's format, command and args joined by "|".
     */
    static final String GREET = "greet|Hello from the movie";
    static FlashPanel panel;

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty queue.
     */
    final BlockingQueue commands = new LinkedBlockingQueue();
    final FlashPanelListener listener = new FlashPanelListener() {
        public void FSCommand(String command, String args) {
            commands.add(command + "|" + args);
        }
    };

    /**
     * The frame gives the panel a parent window; tests later cast getParent back to Frame to
     * dispose it.
     */
    static FlashPanel show(FlashPanel p) {
        Frame frame = new Frame();
        frame.add(p);
        frame.setSize(300, 200);
        frame.setVisible(true);
        return p;
    }

    @BeforeClass
    public static void open() throws Exception {
        panel = show(new FlashPanel(MOVIE));
    }

    @AfterClass
    public static void close() {
        ((Frame) panel.getParent()).dispose();
    }

    /** Stopped at frame 0, looping, with the FSCommands of earlier playback gone. */
    @Before
    public void reset() throws Exception {
        // Stopping before rewinding keeps playback from moving the panel off frame 0 once it gets
        // there.
        panel.stop();
        panel.setLoop(true);
        panel.rewind();
        panel.getCurrentFrame();
        Thread.sleep(200);
        panel.addFlashPanelListener(listener);
    }

    @After
    public void removeListener() {
        panel.removeFlashPanelListener(listener);
    }

    @Test
    public void opensFromUrlAndFreesTheControlWithItsWindow() throws Exception {
        // A panel opened from a URL reports the same four frames as the shared one opened from a
        // File.
        FlashPanel fromUrl = show(new FlashPanel(MOVIE.toURI().toURL()));
        assertEquals(4, fromUrl.getTotalFrames());
        assertEquals(4, panel.getTotalFrames());

        Frame window = (Frame) fromUrl.getParent();
        // Removing the panel from its window and adding it back keeps its single child component
        // and its movie.
        window.remove(fromUrl);
        window.add(fromUrl);
        assertEquals(1, fromUrl.getComponentCount());
        assertEquals(4, fromUrl.getTotalFrames());

        window.dispose();
        // Once its window is disposed the panel reports -1 frames, and its own dispose leaves it
        // with no children.
        assertEquals(-1, fromUrl.getTotalFrames());
        fromUrl.dispose();
        assertEquals(0, fromUrl.getComponentCount());
    }

    @Test
    public void missingFileThrowsUnlessThereIsABackgroundImage() throws Exception {
        File missing = new File("missing.swf");
        try {
            new FlashPanel(missing);
            fail();
        } catch (FileNotFoundException e) {
        }
        // With a background image a missing file does not throw; the panel keeps that same image
        // instance and reports -1 frames.
        Image image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        FlashPanel p = show(new FlashPanel(missing, image));
        assertSame(image, p.image);
        assertEquals(-1, p.getTotalFrames());
        Frame window = (Frame) p.getParent();
        window.dispose();
        // Showing the disposed window again does not give the panel a child component back.
        window.setVisible(true);
        assertEquals(0, p.getComponentCount());
        window.dispose();
    }

    @Test
    public void playStopBackForwardRewindAndSetCurrentFrame() {
        assertFalse(panel.isPlaying());
        assertEquals(0, panel.getCurrentFrame());
        panel.forward();
        panel.forward();
        assertEquals(2, panel.getCurrentFrame());
        panel.back();
        assertEquals(1, panel.getCurrentFrame());
        panel.rewind();
        assertEquals(0, panel.getCurrentFrame());

        // For four frames only 0 to 3 are accepted; 4 and -1 return false and leave the panel on
        // frame 3.
        assertTrue(panel.setCurrentFrame(3));
        assertFalse(panel.setCurrentFrame(4));
        assertFalse(panel.setCurrentFrame(-1));
        assertEquals(3, panel.getCurrentFrame());

        panel.play();
        assertTrue(panel.isPlaying());
        panel.stop();
        assertFalse(panel.isPlaying());
    }

    @Test
    public void playbackSendsFSCommandsAndLoopsOrStopsAtTheEnd() throws Exception {
        panel.setCurrentFrame(3);
        panel.play();
        // At 2 frames a second, 700 ms covers at least one frame step from frame 3, so with
        // looping on the frame wraps below 3 and playback continues.
        Thread.sleep(700);
        assertTrue(panel.isPlaying());
        assertTrue(panel.getCurrentFrame() < 3);

        panel.stop();
        panel.setLoop(false);
        // Without looping, playback from frame 1 passes frame 2, which sends the greet command,
        // and then stops on frame 3.
        panel.setCurrentFrame(1);
        assertFalse(panel.getLoop());
        panel.play();
        assertEquals(GREET, commands.poll(3, TimeUnit.SECONDS));
        for (int i = 0; i < 30 && panel.isPlaying(); i++) {
            Thread.sleep(100);
        }
        assertFalse(panel.isPlaying());
        assertEquals(3, panel.getCurrentFrame());
    }

    @Test
    public void callFrameSendsThatFramesFSCommandsToListeners() throws Exception {
        panel.callFrame("greet");
        assertEquals(GREET, commands.poll(2, TimeUnit.SECONDS));
        // Calling frame 2 by number sends the same command as its label; frame 1 sends nothing,
        // and the playhead stays on frame 0.
        panel.callFrame(2);
        assertEquals(GREET, commands.poll(2, TimeUnit.SECONDS));
        panel.callFrame(1);
        assertNull(commands.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(0, panel.getCurrentFrame());

        // With the listener removed, calling the frame queues nothing.
        panel.removeFlashPanelListener(listener);
        panel.callFrame("greet");
        assertNull(commands.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 30000)
    public void variables() throws Exception {
        // An unset variable reads as null, and a set value reads back unchanged.
        assertNull(panel.getVariable("score"));
        panel.setVariable("score", "5");
        assertEquals("5", panel.getVariable("score"));

        final FlashPanel p = show(new FlashPanel(MOVIE));
        // Sets and reads variables on one panel from two threads, 300 times each; the 30 s timeout
        // fails the test if they block each other.
        Thread setter = new Thread() {
            public void run() {
                for (int i = 0; i < 300; i++) {
                    p.setVariable("lives", "3");
                }
            }
        };
        setter.start();
        for (int i = 0; i < 300; i++) {
            p.getVariable("score");
        }
        setter.join();
        ((Frame) p.getParent()).dispose();
    }

    @Test
    public void setMovieLoadsItAtTheStartPlaying() throws Exception {
        panel.setCurrentFrame(3);
        // Loading a movie restarts playback from the start even after stopping on frame 3, and a
        // missing file throws FileNotFoundException.
        panel.setMovie(MOVIE.toURI().toURL());
        assertTrue(panel.isPlaying());
        assertTrue(panel.getCurrentFrame() < 3);
        try {
            panel.setMovie(new File("missing.swf"));
            fail();
        } catch (FileNotFoundException e) {
        }
    }

    @Test
    public void backgroundLoopMenuQualityAndScale() {
        panel.setBackground(Color.red);
        panel.setLoop(false);
        panel.setMenuDisplay(true);
        panel.setQualityLow();
        // Each setter is read back by its getter; scale has no getter here, so these calls only
        // show that both values are accepted.
        panel.setScale(FlashPanel.SCALE_EXACTFIT);
        assertEquals(Color.red, panel.getBackground());
        assertFalse(panel.getLoop());
        assertTrue(panel.getMenuDisplay());
        assertEquals(FlashPanel.QUALITY_LOW, panel.getQuality());
        panel.setQualityHigh();
        panel.setScale(FlashPanel.SCALE_SHOWALL);
        assertEquals(FlashPanel.QUALITY_HIGH, panel.getQuality());
    }

    @Test
    public void flashVersion() throws Exception {
        // Version "10" is available and "11" is not, so requiring "11" makes the constructor
        // throw.
        assertTrue(FlashPanel.hasFlashVersion("10"));
        assertFalse(FlashPanel.hasFlashVersion("11"));
        FlashPanel.setRequiredFlashVersion("11");
        try {
            new FlashPanel(MOVIE);
            fail();
        } catch (JFlashInvalidFlashException e) {
        } finally {
            // The required version is static and shared, so it is set back to "10" for the tests
            // that follow.
            FlashPanel.setRequiredFlashVersion("10");
        }
    }

    @Test
    public void installAndUninstallFlash() throws Exception {
        // Installs a three-byte file into the Flash folder under the SystemRoot directory, checks
        // the copy's length, and then checks that uninstalling works once, fails the second time,
        // and that installing a missing file returns false.
        File control = new File("target/Flash10.ocx");
        FileOutputStream out = new FileOutputStream(control);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        assertTrue(FlashPanel.installFlash(control));
        File installed = new File(System.getenv("SystemRoot"), "system32/Macromed/Flash/Flash10.ocx");
        assertEquals(3, installed.length());
        assertTrue(FlashPanel.uninstallFlash(installed));
        assertFalse(FlashPanel.uninstallFlash(installed));
        assertFalse(FlashPanel.installFlash(new File("target/missing.ocx")));
    }
}
