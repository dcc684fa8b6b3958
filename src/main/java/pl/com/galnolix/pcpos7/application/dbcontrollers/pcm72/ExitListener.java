package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/** The exit button: closes the window as its close box does, which ends the program. */
class ExitListener implements ActionListener {

    private final NaprawaObrotowOpakowan1 app;

    ExitListener(NaprawaObrotowOpakowan1 app) {
        this.app = app;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING));
    }
}
