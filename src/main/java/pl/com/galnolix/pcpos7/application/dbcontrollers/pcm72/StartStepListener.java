package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The start button: step 1 finds, lists and repairs the packaging documents; once it is done
 * (or skipped) the button loads the step 2 list of receipts to check.
 */
class StartStepListener implements ActionListener {

    private final NaprawaObrotowOpakowan1 app;

    StartStepListener(NaprawaObrotowOpakowan1 app) {
        this.app = app;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (app.step1Done) {
            app.loadVerificationList();
            return;
        }
        app.scanDocuments();
        app.refreshList();
        app.repairDocuments();
    }
}
