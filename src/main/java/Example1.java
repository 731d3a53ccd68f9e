/*
 * A Swing demo window that plays a movie in a FlashPanel at its centre, with a two-row grid of ten
 * controls and a status label along the bottom. The constructor loads the movie first, so a bad
 * file stops construction before any widget is wired. jbInit then lays out the window and gives
 * each control a listener object built with this frame, which leads clicks to the matching
 * *_actionPerformed method. The transport buttons call the panel and then showFrame, which writes
 * "Frame n of m" to the status line. The frame also registers itself as the panel's
 * FlashPanelListener, so FSCommand calls overwrite that same line, and closing the window disposes
 * the panel before exiting.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.elreria.jflashplayer.FlashPanel;
import com.elreria.jflashplayer.FlashPanelListener;
import com.elreria.jflashplayer.JFlashInvalidFlashException;
import com.elreria.jflashplayer.JFlashLibraryLoadFailedException;

/**
 * Demo window: a FlashPanel playing a movie, with buttons to drive it and a status line.
 */
public class Example1 extends JFrame implements FlashPanelListener {
    /**
     * Assigned in the constructor before jbInit runs, because jbInit registers this frame as its
     * listener and adds it to the content pane; both steps need a non-null panel.
     */
    FlashPanel flashPanel;
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanelSouth = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel jPanelButtons = new JPanel();
    /**
     * Two rows of five cells for the ten controls added at the end of jbInit, filled row by row:
     * Play, Stop, Back, Forward and Rewind first, then Loop, Background, Call Flash, Open File and
     * Open URL.
     */
    GridLayout gridLayout1 = new GridLayout(2, 5);
    JButton jButtonPlay = new JButton();
    JButton jButtonStop = new JButton();
    JButton jButtonBack = new JButton();
    JButton jButtonForward = new JButton();
    JButton jButtonRewind = new JButton();
    /**
     * Selected in jbInit without touching the panel; the panel's loop flag changes only when this
     * box is clicked.
     */
    JCheckBox jCheckBoxLoop = new JCheckBox();
    JButton jButtonBG = new JButton();
    JButton jButtonCallFlash = new JButton();
    JButton jButton1 = new JButton();
    JButton jButton2 = new JButton();
    JLabel jLabelStatus = new JLabel();

    /**
     * Errors from creating the FlashPanel reach the caller, where main prints them and exits with
     * status 1; errors inside jbInit are only printed, which can leave a partly built window.
     */
    public Example1(File movie) throws JFlashLibraryLoadFailedException, JFlashInvalidFlashException, FileNotFoundException {
        flashPanel = new FlashPanel(movie);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setTitle("Example1");
        this.getContentPane().setLayout(borderLayout1);
        this.addWindowListener(new Example1_this_windowAdapter(this));
        flashPanel.addFlashPanelListener(this);
        jPanelSouth.setLayout(borderLayout2);
        jPanelButtons.setLayout(gridLayout1);
        jButtonPlay.setText("Play");
        jButtonPlay.addActionListener(new Example1_jButtonPlay_actionAdapter(this));
        jButtonStop.setText("Stop");
        jButtonStop.addActionListener(new Example1_jButtonStop_actionAdapter(this));
        jButtonBack.setText("Back");
        jButtonBack.addActionListener(new Example1_jButtonBack_actionAdapter(this));
        jButtonForward.setText("Forward");
        jButtonForward.addActionListener(new Example1_jButtonForward_actionAdapter(this));
        jButtonRewind.setText("Rewind");
        jButtonRewind.addActionListener(new Example1_jButtonRewind_actionAdapter(this));
        jCheckBoxLoop.setText("Loop");
        jCheckBoxLoop.setSelected(true);
        jCheckBoxLoop.addActionListener(new Example1_jCheckBoxLoop_actionAdapter(this));
        jButtonBG.setText("Background");
        jButtonBG.addActionListener(new Example1_jButtonBG_actionAdapter(this));
        jButtonCallFlash.setText("Call Flash");
        jButtonCallFlash.addActionListener(new Example1_jButtonCallFlash_actionAdapter(this));
        jButton1.setText("Open File");
        jButton1.addActionListener(new Example1_jButton1_actionAdapter(this));
        jButton2.setText("Open URL");
        jButton2.addActionListener(new Example1_jButton2_actionAdapter(this));
        // A single space rather than empty text keeps the label's height, so the south panel does
        // not change size when the first status text arrives.
        jLabelStatus.setText(" ");
        this.getContentPane().add(flashPanel, BorderLayout.CENTER);
        this.getContentPane().add(jPanelSouth, BorderLayout.SOUTH);
        jPanelSouth.add(jPanelButtons, BorderLayout.CENTER);
        jPanelSouth.add(jLabelStatus, BorderLayout.SOUTH);
        jPanelButtons.add(jButtonPlay, null);
        jPanelButtons.add(jButtonStop, null);
        jPanelButtons.add(jButtonBack, null);
        jPanelButtons.add(jButtonForward, null);
        jPanelButtons.add(jButtonRewind, null);
        jPanelButtons.add(jCheckBoxLoop, null);
        jPanelButtons.add(jButtonBG, null);
        jPanelButtons.add(jButtonCallFlash, null);
        jPanelButtons.add(jButton1, null);
        jPanelButtons.add(jButton2, null);
        // A fixed size with no pack, so the movie area takes whatever the grid and label leave of
        // 620 by 460.
        this.setSize(620, 460);
    }

    public static void main(String[] args) {
        // With no argument, example1.swf is resolved against the working directory.
        File movie = new File(args.length > 0 ? args[0] : "example1.swf");
        try {
            Example1 frame = new Example1(movie);
            frame.setVisible(true);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    void showFrame() {
        // Reads both counts fresh on each call; after Rewind and two Forwards on a four-frame
        // movie this shows "Frame 2 of 4".
        jLabelStatus.setText("Frame " + flashPanel.getCurrentFrame() + " of " + flashPanel.getTotalFrames());
    }

    /**
     * Listener callback from the panel; command "greet" with args "Hello from the movie" becomes
     * "FSCommand: greet Hello from the movie" on both the status line and standard output.
     */
    public void FSCommand(String command, String args) {
        String text = "FSCommand: " + command + " " + args;
        jLabelStatus.setText(text);
        System.out.println(text);
    }

    void jButtonPlay_actionPerformed(ActionEvent e) {
        flashPanel.play();
        showFrame();
    }

    void jButtonStop_actionPerformed(ActionEvent e) {
        flashPanel.stop();
        showFrame();
    }

    void jButtonBack_actionPerformed(ActionEvent e) {
        flashPanel.back();
        showFrame();
    }

    void jButtonForward_actionPerformed(ActionEvent e) {
        flashPanel.forward();
        showFrame();
    }

    void jButtonRewind_actionPerformed(ActionEvent e) {
        flashPanel.rewind();
        showFrame();
    }

    void jCheckBoxLoop_actionPerformed(ActionEvent e) {
        // Reads the box after the click has toggled it, so the panel receives the new state.
        flashPanel.setLoop(jCheckBoxLoop.isSelected());
    }

    void jButtonBG_actionPerformed(ActionEvent e) {
        // The dialog returns null on cancel, and the background is then left as it was.
        Color c = JColorChooser.showDialog(this, "Background", flashPanel.getBackground());
        if (c != null) {
            flashPanel.setBackground(c);
        }
    }

    void jButtonCallFlash_actionPerformed(ActionEvent e) {
        // Null means the dialog was cancelled; any other text, even empty, goes to callFrame.
        String label = JOptionPane.showInputDialog(this, "Frame label");
        if (label != null) {
            flashPanel.callFrame(label);
        }
    }

    void jButton1_actionPerformed(ActionEvent e) {
        // The chooser starts in the working directory, and only an approved choice loads a movie.
        JFileChooser chooser = new JFileChooser(new File("."));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                flashPanel.setMovie(chooser.getSelectedFile());
            } catch (FileNotFoundException ex) {
                // A missing file is reported in a dialog and the window stays open with its
                // current movie.
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Open File", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    void jButton2_actionPerformed(ActionEvent e) {
        String text = JOptionPane.showInputDialog(this, "Movie URL");
        if (text != null) {
            try {
                flashPanel.setMovie(new URL(text));
            } catch (MalformedURLException ex) {
                // Only URL syntax errors are caught here, and the message repeats the text as
                // typed.
                JOptionPane.showMessageDialog(this, "Malformed URL: " + text, "Open URL", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    void this_windowClosing(WindowEvent e) {
        // The panel is disposed before the JVM exits.
        flashPanel.dispose();
        System.exit(0);
    }
}
