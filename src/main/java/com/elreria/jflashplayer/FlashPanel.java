package com.elreria.jflashplayer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Panel that hosts a native Flash player control. A panel can be created
 * from a URL or from a File. Commands such as play(), stop() or
 * setVariable() are queued and executed on a worker thread once the
 * control is ready. FSCommands raised by the movie are passed on to the
 * registered FlashPanelListeners.
 */
public class FlashPanel extends Panel {
    
    /* = private fields begin = */
    
    private static Object loadLock = new Object();
    private static int panelCount = 0;
    static boolean libraryLoaded = false;
    private static int flashClassId = 298539;
    FlashCanvas canvas;
    Object initLock = new Object();
    Vector listeners = new Vector(5);
    String source = "";
    boolean trusted = false;
    boolean notified = false;
    Image image = null;

    /* == request queue processed by a worker thread == */
    private List requests = new LinkedList();
    Thread requestThread;
    
    /**
     * A single queued command. name selects the branch in execute, and arg1 and arg2 carry its
     * arguments.
     */
    private static class Request {
        String name = "";
        Object arg1;
        Object arg2;
        FlashPanel panel;
        boolean flag;
    }

    private boolean initialized;

    /* === function results === */
    private Object isPlayingLock = new Object();
    /**
     * These defaults hold until the first matching request stores a result.
     */
    private Boolean isPlayingResult = new Boolean(false);
    private Object setFrameLock = new Object();
    private Boolean setFrameResult = new Boolean(false);
    private Object totalFramesLock = new Object();
    private Long totalFrames = new Long(0);
    private Object currentFrameLock = new Object();
    private Long currentFrame = new Long(-2);
    /* == END == */
    
    /* === more flag attributes === */
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_HIGH = 1;
    
    Object variableLock = new Object();
    String variableValue;
    Object wModeLock = new Object();

    public static final int SCALE_SHOWALL = 0;
    public static final int SCALE_NOBORDER = 1;
    public static final int SCALE_EXACTFIT = 2;
    Object scaleLock = new Object();
    Color background = Color.white;
    boolean loop = true;
    boolean menuDisplay = false;
    
    /* = private fields end = */
    
    private static boolean isTrialBuild() {
        return true;
    }
    
    /**
     * If both libraries fail, libraryLoaded stays false, and every caller retries the load on its
     * next use.
     */
    static void loadLibrary() {
        try {
            
            // try the 64-bit library first on 64-bit systems
            String osArch = System.getProperty("os.arch").toLowerCase();
            // Only an os.arch of "amd64" tries jflash64. Every other value, or a failed 64-bit
            // load, uses jflash.
            if (osArch.equals("amd64")) {
                try {
                    System.loadLibrary("jflash64");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError ule) {
                    // fall back to the 32-bit library
                }
            }
            if (libraryLoaded) {
                return;
            }
            
            System.loadLibrary("jflash");
            libraryLoaded = true;
            
        } catch (UnsatisfiedLinkError ule) {
            libraryLoaded = false;
        }
    }
    
    /**
     * Constructs a JFlashPlayer for the given URL
     * @param u URL to open
     * @param bkgImage Image to display if the movie cannot be opened
     */    
    public FlashPanel(URL u, Image bkgImage) {
        // Unlike the constructors without an image, any negative code here shows the fallback
        // image instead of throwing.
        if (openMovie(u.toString(), true) < 0) {
            image = bkgImage;
            repaintImage();
        }
    }

    /**
     * Constructs a JFlashPlayer for the given URL
     * @param u URL to open
     * @param bkgImage Image to display if the movie cannot be opened
     * @param granted whether the movie is trusted
     */    
    public FlashPanel(URL u, Image bkgImage, boolean granted) {
        if (openMovie(u.toString(), granted) < 0) {
            image = bkgImage;
            repaintImage();
        }
    }

    /**
     * Instantiates the JFlashPlayer with the given file and an image to display if there is an error
     * @param f File to open
     * @param bkgImage Image to display if there is no video source
     */    
    public FlashPanel(File f, Image bkgImage) {
        // -4 is preset so that a missing file takes the same fallback path as a failed open.
        int cd = -4;
        if (f.exists()) {
            cd = openMovie(f.getAbsolutePath(), true);
        }
        if (cd < 0) {
            image = bkgImage;
            repaintImage();
        }
    }

    /**
     * Instantiates the JFlashPlayer with the given file and an image to display if there is an error
     * @param f File to open
     * @param bkgImage Image to display if there is no video source
     * @param granted whether the movie is trusted
     */    
    public FlashPanel(File f, Image bkgImage, boolean granted) {
        int cd = -4;
        if (f.exists()) {
            cd = openMovie(f.getAbsolutePath(), granted);
        }
        if (cd < 0) {
            image = bkgImage;
            repaintImage();
        }
    }

    /**
     * Constructs a JFlashPlayer for the given URL
     * @param u URL to open
     * @throws JFlashInvalidFlashException
     * @throws JFlashLibraryLoadFailedException
     */    
    public FlashPanel(URL u) throws JFlashLibraryLoadFailedException, JFlashInvalidFlashException {
        loadMovie(u.toString(), true);
    }

    /**
     * Constructs a JFlashPlayer for the given URL
     * @param u URL to open
     * @throws JFlashInvalidFlashException
     * @throws JFlashLibraryLoadFailedException
     */    
    public FlashPanel(URL u, boolean accessGranted) throws JFlashLibraryLoadFailedException, JFlashInvalidFlashException {
        loadMovie(u.toString(), accessGranted);
    }

    /**
     * Instantiate a JFlash Control object from a File.
     * @param f File to open
     * @throws JFlashInvalidFlashException
     * @throws JFlashLibraryLoadFailedException
     * @throws FileNotFoundException
     */    
    public FlashPanel(File f) throws JFlashLibraryLoadFailedException, JFlashInvalidFlashException, FileNotFoundException {
        if (!f.exists()) {
            throw (new FileNotFoundException("Missing file: " + f.getAbsolutePath()));
        }
        loadMovie(f.getAbsolutePath(), true);
    }

    /**
     * Instantiate a JFlash Control object from a File.
     * @param f File to open
     * @throws JFlashInvalidFlashException
     * @throws JFlashLibraryLoadFailedException
     * @throws FileNotFoundException
     */    
    public FlashPanel(File f, boolean accessGranted) throws JFlashLibraryLoadFailedException, JFlashInvalidFlashException, FileNotFoundException {
        if (!f.exists()) {
            throw (new FileNotFoundException("Missing file: " + f.getAbsolutePath()));
        }
        loadMovie(f.getAbsolutePath(), accessGranted);
    }
    
    /**
     * Adds a listener to the current panel
     */    
    public void addFlashPanelListener(FlashPanelListener fpl) {
        listeners.add(fpl);
    }

    /**
     * Removes a listener from the current panel
     */    
    public void removeFlashPanelListener(FlashPanelListener fpl) {
        listeners.remove(fpl);
    }
    
    private static boolean trialShown = false;
    final static private void showTrialNotice() {
        if (!isTrialBuild()) {
            return;
        }
        
        // Roughly one call in four opens the notice. trialShown limits it to one window at a time
        // and is reset when the window closes.
        if (Math.random() > 0.75) { // do not show right away
            if (trialShown) {
                return;
            }
            trialShown = true;
            String trialLine1 = "You are running the trial version of JFlashPlayer by Sample Vendor Co.";
            String trialLine2 = "Commercial use of this version is prohibited. Go to vendor.example to register.";
            final Frame frame = new Frame("JFlash Trial");
            frame.setSize(450, 100);
            frame.setLocation(10, 10);
            frame.add(new Label(trialLine1), BorderLayout.NORTH);
            frame.add(new Label(trialLine2), BorderLayout.CENTER);
            frame.addWindowListener(new WindowAdapter() {
                public final void windowClosing(WindowEvent e) {
                    frame.dispose();
                    trialShown = false;
                }
            });
            frame.show();
        }
    }
    
    private void loadMovie(String p, boolean trusted) throws JFlashLibraryLoadFailedException, JFlashInvalidFlashException {
        int jFlashError = 0;

        // Error codes map as follows: -1 means ATL is missing, -2 means the movie is invalid, and
        // -3 or -4 mean the library or file failed. Any other negative code returns without an
        // exception.
        if ((jFlashError = openMovie(p, trusted)) == -1) {
            throw (new JFlashLibraryLoadFailedException("Missing or damaged library ATL DLL"));
        } else if (jFlashError == -2) {
            throw (new JFlashInvalidFlashException());
        } else if (jFlashError == -3) {
            throw (new JFlashLibraryLoadFailedException());
        } else if (jFlashError == -4) {
            throw (new JFlashLibraryLoadFailedException());
        }
        
    }
    
    private void reload() {
        // A panel that never opened its movie keeps its fallback image. Otherwise the old canvas,
        // whose control its removeNotify freed, makes way for the new one.
        if (canvas == null) {
            return;
        }
        remove(canvas);
        openMovie(source, trusted);
    }
    
    /* === open - global movie flash player control === */
    private static String registrationKey = "";
    /**
     * Must be called before the first panel opens a movie, because the key is checked only on that
     * first openMovie call.
     */
    public static final void setRegistrationKey(String aKey) {
        registrationKey = aKey;
    }
    
    private static boolean keyChecked = false;
    /**
     * Reads jflkey.txt from the working directory and trims surrounding whitespace. Any exception
     * counts as an invalid key.
     */
    private static boolean keyFileValid() {
        try {
            File keyFile;
            
            if (!(keyFile = new File("jflkey.txt")).exists()) {
                return false;
            }
            FileInputStream fileIn = new FileInputStream(keyFile);
            BufferedInputStream bufIn = new BufferedInputStream(fileIn);
            byte[] data = new byte[(int)keyFile.length()];
            bufIn.read(data);
            bufIn.close();
            String readKey;
            if (isValidKey(readKey = (new String(data)).trim())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }
    
    private final static boolean isValidKey(String regKey) {
        try {
            return isValidKeyJNI(regKey);
        } catch (Exception ex) {
            return false;
        }
    }
    
    private native static boolean isValidKeyJNI(String regKey);
    
    /**
     * Returns -3 when no native library can be loaded, a negative defineClass code on failure, and
     * 1 once the canvas has been added.
     */
    private int openMovie(String url, boolean trusted) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        if (!libraryLoaded) {
            return -3;
        }
        
        // keyChecked is set before the check, so the key is examined at most once per JVM. A
        // failed check shows a dialog and exits with status 1.
        if (!keyChecked) {
            keyChecked = true;
            if (!isTrialBuild()) {
                if (isValidKey(registrationKey) || keyFileValid()) {
                } else {
                    JOptionPane.showMessageDialog(null, "Invalid or missing JFlashPlayer Registration Key", "Invalid Key", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        }
        
        // These lines are printed on every openMovie call, including reloads from addNotify.
        if (isTrialBuild()) {
            String trialLine1 = "You are running the trial version of JFlashPlayer by Sample Vendor Co.";
            String trialLine2 = "Commercial use of this version is prohibited. Go to vendor.example to register.";
        
            System.out.println(trialLine1);
            System.out.println(trialLine2);
            showTrialNotice();
        }
        
        /* define the library if necessary */
        synchronized (loadLock) {
            source = url;
            this.trusted = trusted;
            
            /* boot up the new control */
            panelCount += 1;
            
            int cd;
            // A negative result from defineClass is returned unchanged as openMovie's error code.
            // The new panelCount is passed to defineClass and to the FlashCanvas.
            if ((cd = defineClass("", flashClassId, panelCount)) < 0) {
                return cd;
            }
            
            /* initialize a new canvas */
            canvas = new FlashCanvas(url, this, panelCount, trusted);
        }
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        return 1;
    }

    /**
     * Frees the canvas's native control before its window goes; called from FlashCanvas.removeNotify.
     */
    void releaseControl() {
        destroyPanel(canvas.handle);
    }

    public void dispose() {
        release();
    }

    protected final void release() {
        try {
            if (canvas == null) {
                return;
            }
            // The global state is destroyed before the panel handle. Any exception is discarded,
            // so release never throws.
            destroyGlobalJNI(canvas.handle);
            destroyPanel(canvas.handle);
            canvas.movie = null;
            remove(canvas);
        } catch (Exception e) {
        }
    }
    
    /**
     * Notifies the peer of the container's addition to the screen.
     */
    public void addNotify() {
        /* reload the movie when the panel is added again */
        if (notified) {
            reload();
        }
        super.addNotify(); 
        notified = true;
    }
    
    /* === image properties === */
    private void repaintImage() {
        if (image == null) {
            return;
        }
        
        repaint();
    }
    
    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        // Each axis is scaled on its own, so the aspect ratio is not kept. For example, a 200x100
        // image in a 400x300 panel gets scale factors 2 and 3.
        Graphics2D g1 = (Graphics2D)g.create();
        double pw = getWidth();
        double ph = getHeight();
        double iw = image.getWidth(null);
        double ih = image.getHeight(null);
        
        // stretch the image to fill the panel
        g1.drawImage(image, new AffineTransform(pw / iw, 0, 0, ph / ih, 0, 0), null);
        g1.dispose();
    }
    
    /* === flash library utilities === */
    
    /**
     * Request that flash support version a particular version of Flash directly
     */
    public static void setRequiredFlashVersion(String version) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        if (!libraryLoaded) {
            return;
        }
        // The version is appended to the ProgID, so "9" becomes "ShockwaveFlash.ShockwaveFlash.9".
        setReqFlashVerJNI("ShockwaveFlash.ShockwaveFlash." + version);
    }
    
    private static native void setReqFlashVerJNI(String s);
    
    /* === flash movie commands === */
    private final Request enqueue(String what) {
        return enqueue(what, null);
    }
    
    private final Request enqueue(String what, Object arg) {
        
        /* launch the new command thread */
        synchronized (requests) {
            Request r = new Request();
            r.name = what;
            r.arg1 = arg;
            // Requests are appended at the tail and taken from the head, so commands run in the
            // order they were queued.
            requests.add(requests.size(), r);
            if (requestThread == null) {
                requestThread = new Thread() {
                    public final void run() {
                        try {
                            // Polls every 50 ms until the canvas reports a non-negative state and
                            // is ready. An exception here, such as a null canvas, ends the wait,
                            // and execute then only notifies the request.
                            while (canvas.state < 0 || !canvas.ready) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Each request runs outside the requests lock, so a caller that holds a
                        // result lock while it queues does not block the worker that needs it.
                        while (true) {
                            Request next;
                            synchronized (requests) {
                                // This is cleared under the same lock as the empty check. No
                                // request can be added in between, and the next enqueue starts a
                                // fresh worker.
                                if ((next = takeRequest()) == null) {
                                    requestThread = null;
                                    return;
                                }
                            }
                            execute(next);
                        }
                    }
                };
                requestThread.start();
            }
            return r;
        }
    }
    
    private final Request enqueue(String what, Object arg1, Object arg2) {
        
        /* launch the new command thread */
        synchronized (requests) {
            Request r = new Request();
            r.name = what;
            r.arg1 = arg1;
            r.arg2 = arg2;
            requests.add(requests.size(), r);
            if (requestThread == null) {
                requestThread = new Thread() {
                    public final void run() {
                        try {
                            while (canvas.state < 0 || !canvas.ready) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                        while (true) {
                            Request next;
                            synchronized (requests) {
                                if ((next = takeRequest()) == null) {
                                    requestThread = null;
                                    return;
                                }
                            }
                            execute(next);
                        }
                    }
                };
                requestThread.start();
            }
            return r;
        }
    }
    
    /**
     * Returns null when the queue is empty.
     */
    private final Request takeRequest() {
        synchronized (requests) {
            if (requests.size() == 0) {
                return null;
            } else {
                return (Request)requests.remove(0);
            }
        }
    }
    
    /**
     * Wakes threads waiting on this request's own monitor once execute has finished with it.
     */
    private static void notifyRequest(Request r) {
        synchronized (r) {
            r.notify();
        }
    }
    
    /**
     * Runs on the worker thread while holding the panel's monitor. Every branch, including an
     * unknown name, falls through to notifyRequest.
     */
    private final synchronized void execute(Request r) {
        if (canvas == null) {
            notifyRequest(r);
            return;
        }
        
        /* set a new movie */
        if (r.name.equals("SET_MOVIE")) {
            if (r.arg1 instanceof File) {
                setMovieJNI(canvas.handle, ((File)r.arg1).getAbsolutePath());
            } else if (r.arg1 instanceof URL) {
                setMovieJNI(canvas.handle, ((URL)r.arg1).toString());
            } 
        /* play the movie currently loaded in the player */
        } else if (r.name.equals("PLAY")) {
            setPlayStopBackForwardRewindJNI(canvas.handle, 0);
        /* stop the movie currently loaded in the player */
        } else if (r.name.equals("STOP")) {
            setPlayStopBackForwardRewindJNI(canvas.handle, 1);
        /* move the movie back one frame */
        } else if (r.name.equals("BACK")) {
            setPlayStopBackForwardRewindJNI(canvas.handle, 2);
        /* move the movie forward one frame */
        } else if (r.name.equals("FORWARD")) {
            setPlayStopBackForwardRewindJNI(canvas.handle, 3);
        /* rewind the movie */
        } else if (r.name.equals("REWIND")) {
            setPlayStopBackForwardRewindJNI(canvas.handle, 4);
        /* set the movie's current position */
        } else if (r.name.equals("SET_CURRENT_FRAME")) {
            synchronized(setFrameLock) {
                setFrameResult = new Boolean(setCurrentFrameJNI(canvas.handle, ((Long)r.arg1).longValue()));
                setFrameLock.notify();
            }
        /* test whether the movie is playing */
        } else if (r.name.equals("IS_PLAYING")) {
            synchronized (isPlayingLock) {
                isPlayingResult = new Boolean(isPlayingJNI(canvas.handle));
                isPlayingLock.notify();
            }
        /* get the total number of frames */
        } else if (r.name.equals("TOT_FRAMES")) {
            synchronized (totalFramesLock) {
                totalFrames = new Long(getTotalFramesJNI(canvas.handle));
                totalFramesLock.notify();
            }
        } else if (r.name.equals("CURRENT_FRAME")) {
            synchronized (currentFrameLock) {
                currentFrame = new Long(getCurrentFrameJNI(canvas.handle));
                currentFrameLock.notify();
            }
        /* call a frame label with the OCX object */
        } else if (r.name.equals("CALL_FRAME_LABEL")) {
            callFrameLabelJNI((String)r.arg1, (String)r.arg2, canvas.handle);
        /* call a frame with the OCX object */
        } else if (r.name.equals("CALL_FRAME")) {
            callFrameJNI((String)r.arg1, ((Integer)r.arg2).intValue(), canvas.handle);
        /* get a variable from the flash movie */
        } else if (r.name.equals("GET_VARIABLE")) {
            synchronized (variableLock) {
                // The value stays null until the native getter returns.
                variableValue = null;
                variableValue = getVariableJNI((String)r.arg1, canvas.handle);
                variableLock.notify();
            }
        /* set a variable ( eg. x=5 ) in the flash movie  */
        } else if (r.name.equals("SET_VARIABLE")) {
            synchronized (variableLock) {
                setVariableJNI((String)r.arg1, (String)r.arg2, canvas.handle);
                variableLock.notify();
            }
        /* set the wModeProperty */
        } else if (r.name.equals("SET_WMODE")) {
            synchronized(wModeLock) {
                setWModeJNI((String)r.arg1, canvas.handle);
                wModeLock.notify();
            }
        /* set the scale mode */
        } else if (r.name.equals("SET_SCALE")) {
            synchronized (scaleLock) {
                setScaleJNI((String)r.arg1, canvas.handle);
                scaleLock.notify();
            }
        /* set the display quality */
        } else if (r.name.equals("SET_QUALITY")) {
            setQualityJNI(canvas.handle, ((Integer)r.arg1).intValue());
        } else if (r.name.equals("SET_BACKGROUND")) {
            Color c = (Color)r.arg1;
            // Packs 0, red, green and blue into four bytes that readInt reads big-endian. For
            // example, Color(255, 128, 0) gives 0x00FF8000 = 16744448.
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(4);
            arrayOut.write(0);
            arrayOut.write(c.getRed());
            arrayOut.write(c.getGreen());
            arrayOut.write(c.getBlue());
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(arrayOut.toByteArray());
            DataInputStream dataIn = new DataInputStream(arrayIn);
            int rgb;
            try {
                rgb = dataIn.readInt();
                // The cached background changes only when the native call reports success, so
                // getBackground returns the last colour that was accepted.
                if (setBackgroundJNI(canvas.handle, rgb)) {
                    background = c;
                }
            } catch (Exception e) {
            }
        } else if (r.name.equals("SET_LOOP")) {
            Boolean newLoop = (Boolean)r.arg1;
            // The cached loop flag follows the same rule: it is updated only when the native
            // setter returns true.
            if (setLoopJNI(canvas.handle, newLoop.booleanValue())) {
                loop = newLoop.booleanValue();
            }
        } else if (r.name.equals("SET_MENU_DISPLAY")) {
            Boolean newMenu = (Boolean)r.arg1;
            if (setMenuDisplayJNI(canvas.handle, newMenu.booleanValue())) {
                menuDisplay = newMenu.booleanValue();
            }
        }
        
        /* we are done */
        notifyRequest(r);
    }
    
    /**
     * Set the movie to play.
     * @param m file to set
     * @throws FileNotFoundException
     */    
    public void setMovie(File m) throws FileNotFoundException {
        // The file is checked on the caller's thread, but its path is resolved only when the
        // worker runs the request.
        if (!m.exists()) {
            throw (new FileNotFoundException("Missing file: " + m.getAbsolutePath()));
        }
        enqueue("SET_MOVIE", m);
    }
    
    /**
     * Set the movie to play.
     * @param m URL to set
     */    
    public void setMovie(URL m) {
        enqueue("SET_MOVIE", m);
    }
    
    /* === set display flash commands === */
    
    private static synchronized native void setMovieJNI(int handle, String movie);
    
    /**
     * Blocks until execute notifies this request. An interrupt is swallowed and ends the wait.
     */
    private static void awaitRequest(Request r) {
        synchronized (r) {
            try {
                r.wait();
            } catch (Exception e) {
            }
        }
    }
    
    /* === playing commands === */

    /**
     * Play the current movie.
     */    
    public void play() {
        enqueue("PLAY");
    }
    
    /**
     * Stop the current movie.
     */    
    public void stop() {
        enqueue("STOP");
    }
    
    /**
     * Play the movie back one frame.
     */    
    public void back() {
        enqueue("BACK");
    }
    
    /**
     * Play the movie forward one frame.
     */    
    public void forward() {
        enqueue("FORWARD");
    }
    
    /**
     * Rewind to the beginning of the current movie.
     */    
    public void rewind() {
        enqueue("REWIND");
    }
    
    private static synchronized native boolean setPlayStopBackForwardRewindJNI(int handle, int number);
    
    /**
     * Tests whether the movie is playing.
     */    
    public boolean isPlaying() {
        // Returns before queuing when the control is not ready. Otherwise this call would block
        // until the worker finished polling for readiness.
        if (canvas == null) {
            return false;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return false;
        }
        
        // The caller takes isPlayingLock before queuing, so the worker's notify in execute cannot
        // fire before this thread is waiting. wait() releases the lock so the worker can enter,
        // store the result and notify.
        synchronized (isPlayingLock) {
            enqueue("IS_PLAYING");
            try {
                isPlayingLock.wait();
            } catch (Exception e) {
            }
        }
        if (isPlayingResult == null) {
            return false;
        } else {
            return isPlayingResult.booleanValue();
        }
    }
    
    private static synchronized native boolean isPlayingJNI(int handle);

    
    /**
     * Sets the current frame in the movie.
     */    
    public boolean setCurrentFrame(long frameNumber) {

        if (canvas == null) {
            return false;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return false;
        }
        synchronized (setFrameLock) {
            enqueue("SET_CURRENT_FRAME", new Long(frameNumber));
            try {
                setFrameLock.wait();
            } catch (Exception e) {
            }
        }
        if (setFrameResult == null) {
            return false;
        } else {
            return setFrameResult.booleanValue();
        }
        
    }
    
    /**
     * Returns the total number of frames in the movie.
     */    
    public long getTotalFrames() {
        // -1 means there is no canvas, the control is not ready, or no result was stored.
        if (canvas == null) {
            return -1;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return -1;
        }
        
        synchronized (totalFramesLock) {
            enqueue("TOT_FRAMES");
            try {
                totalFramesLock.wait();
            } catch (Exception e) {
            }
        }
        if (totalFrames == null) {
            return -1;
        } else {
            return totalFrames.longValue();
        }
    }
    
    /**
     * Returns the current frame in the movie.
     */    
    public long getCurrentFrame() {
        if (canvas == null) {
            return -1;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return -1;
        }
        
        // Here the result is read inside the lock, before any later CURRENT_FRAME request can
        // replace it.
        synchronized (currentFrameLock) {
            enqueue("CURRENT_FRAME");
            try {
                currentFrameLock.wait();
            } catch (Exception e) {
            }
            if (currentFrame == null) {
                return -1;
            } else {
                return currentFrame.longValue();
            }
        }
    }

    /* === quality mode === */
    
    /**
     * - Request low quality display mode.
     */
    public void setQualityLow() {
        requestQuality(QUALITY_LOW);
    }

    /**
     * - Request high quality display mode.
     */
    public void setQualityHigh() {
        requestQuality(QUALITY_HIGH);
    }

    private void requestQuality(int q) {
        enqueue("SET_QUALITY", new Integer(q));
    }
    
    /**
     * - Returns the quality mode.
     */
    public int getQuality() {
        // This getter goes straight to the native control on the caller's thread instead of
        // through the queue. It returns -1 when there is no canvas.
        if (canvas == null) {
            return -1;
        }
        
        return getQualityJNI(canvas.handle);
    }
    
    static native boolean isMessWaitJNI(int handle);
    
    private static synchronized native void setQualityJNI(int handle, int qualityNumber);
    
    private static synchronized native int getQualityJNI(int handle);
    
    /* === custom flash commands === */
    
    /**
     * Calls a frame number in the currently running movie
     * @param path
     * @param value
     */
    private static synchronized native void callFrameJNI(String path, int value, int handle);
    
    /**
     * Calls a label in the currently running movie
     * @param path
     * @param value
     */
    private static synchronized native void callFrameLabelJNI(String path, String value, int handle);
    
    /**
     * Calls a frame number in the currently running movie
     * @param path
     * @param value
     */
    public void callFrame(String path, int value) {
        enqueue("CALL_FRAME", path, new Integer(value));
    }
    
    /**
     * Calls a frame number in the currently running movie
     * @param value
     */
    public void callFrame(int value) {
        // Uses the path "/" for the frame call.
        callFrame("/", value);
    }
    
    /**
     * Calls a label in the currently running movie
     * @param path Label path
     * @param value Label name
     */
    public void callFrame(String path, String value) {
        enqueue("CALL_FRAME_LABEL", path, value);
    }
    
    /**
     * Calls a label in the currently running movie
     * @param value Label name
     */
    public void callFrame(String value) {
        callFrame("/", value);
    }
    
    /**
     * Sets the flash variable path .
     * @param aPath Variable path
     * @param aValue Variable value
     */
    private static synchronized native void setVariableJNI(String aPath, String aValue, int handle);
    
    /**
     * Returns the value of the variable path.
     * @param path
     */
    private static synchronized native String getVariableJNI(String path, int handle);
    
    /**
     * Sets the wMode of the Flash Object.
     */
    private static synchronized native void setWModeJNI(String wType, int handle);
    
    /**
     * Sets the flash scale mode
     * showall, noborder, exactfit
     */
    private static synchronized native void setScaleJNI(String scaleType, int handle);
    
    /**
     * Sets the flash variable path .
     * @param aPath Variable path
     * @param aValue Variable value
     */
    public void setVariable(String aPath, String aValue) {
        // The call is silently dropped when the control is not ready. Otherwise it blocks until
        // the worker has applied the variable.
        if (canvas == null) {
            return;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return;
        }
        
        synchronized (variableLock) {
            enqueue("SET_VARIABLE", aPath, aValue);
            try {
                variableLock.wait();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Returns the value of the variable path.
     * @param path
     */
    public String getVariable(String path) {
        if (canvas == null) {
            return null;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return null;
        }
        
        // The same lock serves SET_VARIABLE, so a get and a set from different threads cannot
        // interleave their wait and notify.
        synchronized (variableLock) {
            enqueue("GET_VARIABLE", path);
            try {
                variableLock.wait();
            } catch (Exception e) {
            }
            return variableValue;
        }
    }
    
    /**
     * Sets the scale mode of the JFlashPlayer for flash movie scaling.
     * @param scaleMode Accept values are SCALE_SHOWALL, SCALE_NOBORDER, and SCALE_EXACTFIT
     */
    public void setScale(int scaleMode) {
        if (canvas == null) {
            return;
        }
        
        if (canvas.state < 0 || !canvas.ready) {
            return;
        }
        
        // Any value other than SCALE_NOBORDER or SCALE_EXACTFIT falls back to "showall".
        String scale = "showall";
        if (scaleMode == SCALE_NOBORDER) {
            scale = "noborder";
        } else if (scaleMode == SCALE_EXACTFIT) {
            scale = "exactfit";
        }
        
        synchronized (scaleLock) {
            enqueue("SET_SCALE", scale);
            try {
                scaleLock.wait();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Sets the background color of the movie to be played
     * @param c Color indicating the new background
     */
    public void setBackground(Color c) {
        // No readiness check is made here. The colour is queued and applied once the worker sees
        // the control ready.
        enqueue("SET_BACKGROUND", c);
    }
    
    private static synchronized native boolean setBackgroundJNI(int handle, long color);

    /**
     * Returns the current movie's background color
     * @return Color
     */
    public Color getBackground() {
        // The default is white until a SET_BACKGROUND request succeeds.
        return background;
    }
    
    /**
     * Sets whether the movie is to loop
     * @param b true if the movie is to loop; false otherwise
     */
    public void setLoop(boolean b) {
        enqueue("SET_LOOP", new Boolean(b));
    }
    
    private static synchronized native boolean setLoopJNI(int handle, boolean b);
    
    /**
     * Returns whether the current movie is to loop
     * @return <b>true</b> if the movie will loop and <b>false</b> otherwise
     */
    public boolean getLoop() {
        return loop;
    }
    
    /* === static utility functions === */
    
    /// Tell what Flash version it is running
    static long getFlashVersion() {
        if (!libraryLoaded) {
            loadLibrary();
        }
        if (!libraryLoaded) {
            return -1;
        }
        return getFlashVersionJNI("ShockwaveFlash.ShockwaveFlash");
    }
    
    private static synchronized native long getFlashVersionJNI(String name);
    
    /**
     * Copies the given Flash control into the system's Macromed\Flash
     * directory and registers it.
     * @param f
     */
    public static boolean installFlash(File f) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        if (!libraryLoaded) {
            return false;
        }
        
        if (!f.exists()) {
            return false;
        }
        String systemDir = "";
        if ((systemDir = systemDirectory()) == null) {
            return false;
        }
        
        /* copy the control into system32\Macromed\Flash */
        File destDir = new File(systemDir);
        // For example, a system directory of C:\Windows gives C:\Windows\system32\Macromed\Flash.
        destDir = new File(destDir.getAbsolutePath() + File.separator + "system32" + File.separator + "Macromed" + File.separator + "Flash");
        destDir.mkdirs();
        // mkdirs reports nothing useful when the directory already exists, so existence is checked
        // directly.
        if (!destDir.exists()) {
            return false;
        }
        File newFile = new File(destDir, f.getName());
        try (FileInputStream fileIn = new FileInputStream(f);
                FileOutputStream fileOut = new FileOutputStream(newFile)) {
            // The whole control is read into memory in one buffer sized from the file length, then
            // written in one call. Both streams are closed on failure too.
            byte[] data = new byte[(int)f.length()];
            fileIn.read(data);
            fileOut.write(data);
        } catch (Exception e) {
            return false;
        }
        return registerJNI(newFile.getAbsolutePath());
    }
    
    /**
     * Unregisters the given Flash control
     * @param f
     */
    public static boolean uninstallFlash(File f) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        if (!libraryLoaded) {
            return false;
        }
        return unregisterJNI(f.getAbsolutePath());
    }

    /** 
     * Get the system directory
     * @return the system directory, or null if the library is not loaded
     */
    private static String systemDirectory() {
        if (!libraryLoaded) {
            loadLibrary();
        }
        if (!libraryLoaded) {
            return null;
        }
        // The value is returned as the native call gives it, so installFlash stops on null.
        return getSysDirJNI();
    }
    
    /**
     * Reports whether the computer is configured with the appropriate Flash Version
     * @param aVersion The version under inspection
     * @throws JFlashLibraryLoadFailedException
     * @return <b>true</b> if the computer has the version; <b>false</b> otherwise
     */
    public static boolean hasFlashVersion(String aVersion) throws JFlashLibraryLoadFailedException {
        
        if (!libraryLoaded) {
            loadLibrary();
        }
        int jFlashError = 0;
        
        if (!libraryLoaded) {
            jFlashError = -3;
        }

        // A library failure is reported before ATL is checked, because the ATL test itself needs
        // the native library.
        if (jFlashError == -3) {
            throw (new JFlashLibraryLoadFailedException());
        }
        
        /* if the user does not have ATL installed, then throw the error*/
        if (!hasATLJNI()) {
            jFlashError = -1;
        }
        
        if (jFlashError == -1) {
            throw (new JFlashLibraryLoadFailedException("Missing or damaged library ATL DLL"));
        }
        
        long value = getFlashVersionJNI("ShockwaveFlash.ShockwaveFlash." + aVersion);
        // Only a positive version number counts as installed. Zero or a negative value means
        // absent.
        if (value > 0) {
            return true;
        } else {
            return false;
        }
    }
        
    /**
     * Sets the menu display mode
     * @param b true indicates the movie menu should be displayed; false otherwise
     */
    public void setMenuDisplay(boolean b) {
        enqueue("SET_MENU_DISPLAY", new Boolean(b));
    }

    private static synchronized native boolean setMenuDisplayJNI(int handle, boolean menu);
    
    /**
     * Returns whether the current movie's menu is to be displayed
     * @return <b>true</b> if the movie's menu is to be displayed and <b>false</b> otherwise
     */
    public boolean getMenuDisplay() {
        return menuDisplay;
    }
    
    
    /* === callback methods === */
    
    final void dispatchCallback(int eventCode, String key, String value) {
        /* 1: wake up the canvas waiting on initLock; 3: pass an FSCommand to the listeners */
        if (eventCode == 1) {
            synchronized(initLock) {
                initLock.notify();
            }
        } else if (eventCode == 3) {
            for (int i = 0; i < listeners.size(); i++) {
                FlashPanelListener fpl = (FlashPanelListener)listeners.get(i);
                fpl.FSCommand(key, value);
            }
        }
    }
    
    /**
     * Each callback is dispatched on a new thread, so the calling thread returns at once.
     * commandLock is static, so dispatches from all panels run one at a time, in no guaranteed
     * order.
     */
    private synchronized void notifyCallback(final int type, final int arg1, final int arg2, final int arg3, final String key, final String value) {
        
        (new Thread() {
           public final void run() {
               synchronized (commandLock) {
                   dispatchCallback(type, key, value);
               }
           }
        }).start();

    }
    
    
    private static Object commandLock = new Object();
    
    /* === jni prototypes === */
    
    static native long getTotalFramesJNI(int ocx);
    
    static native long getCurrentFrameJNI(int ocx);
    
    static native boolean setCurrentFrameJNI(int ocx, long theFrame);
    
    static native String getSysDirJNI();
    
    static native boolean hasATLJNI();
    
    static native boolean registerJNI(String aLibraryName);
    
    static native boolean unregisterJNI(String aLibraryName);
    
    static native int initialize(int windowHandle, String movie, int handle, boolean trusted);
    
    static native int reinitialize(int windowHandle, String movie, int handle, boolean trusted);
    
    static native void resizeControl(int windowHandle, int width, int height);
    
    static native int getHWND(Canvas c, String jawtPath);
    
    static native void destroyPanel(int handle);
    
    static native void destroyGlobalJNI(int handle);
    
    private native int defineClass(String name, int clsid, int handle);
    
}
