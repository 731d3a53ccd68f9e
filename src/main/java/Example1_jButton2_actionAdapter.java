/*
 * Routes each action event it receives, unchanged, to jButton2_actionPerformed on the Example1
 * instance given at construction.
 */
import java.awt.event.ActionEvent;

class Example1_jButton2_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jButton2_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButton2_actionPerformed(e);
    }
}
