/*
 * Routes each action event it receives, unchanged, to jButtonBG_actionPerformed on the Example1
 * instance given at construction.
 */
import java.awt.event.ActionEvent;

class Example1_jButtonBG_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jButtonBG_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButtonBG_actionPerformed(e);
    }
}
