/*
 * Routes each action event it receives, unchanged, to jButton1_actionPerformed on the Example1
 * instance given at construction.
 */
import java.awt.event.ActionEvent;

class Example1_jButton1_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jButton1_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButton1_actionPerformed(e);
    }
}
