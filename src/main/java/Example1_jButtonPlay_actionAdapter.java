/*
 * Acts as an ActionListener that hands every event, as received, to jButtonPlay_actionPerformed on
 * the stored Example1.
 */
import java.awt.event.ActionEvent;

class Example1_jButtonPlay_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jButtonPlay_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButtonPlay_actionPerformed(e);
    }
}
