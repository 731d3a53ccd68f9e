/*
 * Acts as an ActionListener that hands every event, as received, to jButtonStop_actionPerformed on
 * the stored Example1.
 */
import java.awt.event.ActionEvent;

class Example1_jButtonStop_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jButtonStop_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButtonStop_actionPerformed(e);
    }
}
