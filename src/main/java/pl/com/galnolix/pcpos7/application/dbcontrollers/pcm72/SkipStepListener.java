package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The skip button: leaves step 1 undone and shows what step 2 does. */
class SkipStepListener implements ActionListener {

    private final NaprawaObrotowOpakowan1 app;

    SkipStepListener(NaprawaObrotowOpakowan1 app) {
        this.app = app;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        app.enableNextStep();
        app.showStepText();
    }
}
