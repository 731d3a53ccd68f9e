/*
 * Overrides only windowClosing from WindowAdapter, passing that event to the stored Example1's
 * this_windowClosing method.
 */
import java.awt.event.WindowEvent;

class Example1_this_windowAdapter extends java.awt.event.WindowAdapter {
    Example1 adaptee;

    Example1_this_windowAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void windowClosing(WindowEvent e) {
        adaptee.this_windowClosing(e);
    }
}
