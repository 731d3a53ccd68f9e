/*
 * Acts as an ActionListener that hands every event, as received, to jButtonForward_actionPerformed
 * on the stored Example1.
 */
import java.awt.event.ActionEvent;

class Example1_jButtonForward_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jButtonForward_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButtonForward_actionPerformed(e);
    }
}
