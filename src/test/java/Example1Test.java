/*
 * Opens the demo window on example1.swf and clicks its controls on the event dispatch thread,
 * checking the status text and panel state after each step, then disposes the window in a finally
 * block.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Drives the demo window through its own buttons on the stand-in control. */
public class Example1Test {

    static void click(final AbstractButton button) throws Exception {
        // invokeAndWait returns only after the click and its listeners have run, so the label read
        // that follows sees their result.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    @Test
    public void buttonsDriveThePanelAndTheStatusShowsFramesAndFSCommands() throws Exception {
        Example1 frame = new Example1(new File("example1.swf"));
        frame.setVisible(true);
        try {
            // Stop and Rewind fix a known start, frame 0 and not playing, so two Forwards give 2
            // and one Back gives 1.
            click(frame.jButtonStop);
            click(frame.jButtonRewind);
            assertEquals("Frame 0 of 4", frame.jLabelStatus.getText());
            click(frame.jButtonForward);
            click(frame.jButtonForward);
            assertEquals("Frame 2 of 4", frame.jLabelStatus.getText());
            click(frame.jButtonBack);
            assertEquals("Frame 1 of 4", frame.jLabelStatus.getText());

            // The box starts selected, so this click turns looping off.
            click(frame.jCheckBoxLoop);
            click(frame.jButtonPlay);
            assertFalse(frame.flashPanel.getLoop());
            assertTrue(frame.flashPanel.isPlaying());

            frame.flashPanel.stop();
            frame.flashPanel.callFrame("greet");
            // The FSCommand arrives later, so this polls for up to 30 × 100 ms = 3 s before the
            // last check.
            for (int i = 0; i < 30 && !frame.jLabelStatus.getText().startsWith("FSCommand"); i++) {
                Thread.sleep(100);
            }
            assertEquals("FSCommand: greet Hello from the movie", frame.jLabelStatus.getText());
        } finally {
            frame.dispose();
        }
    }
}
