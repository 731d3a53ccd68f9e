/*
 * Acts as an ActionListener that hands every event, as received, to jCheckBoxLoop_actionPerformed
 * on the stored Example1.
 */
import java.awt.event.ActionEvent;

class Example1_jCheckBoxLoop_actionAdapter implements java.awt.event.ActionListener {
    Example1 adaptee;

    Example1_jCheckBoxLoop_actionAdapter(Example1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jCheckBoxLoop_actionPerformed(e);
    }
}
