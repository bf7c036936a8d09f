// Stand-in for the dialogs of the SKS crypto subsystem and the host (PIN, password, folder and file choosers): the user's answer is the system property sks.dialog.<name>; none means the user cancelled.
package com.taltavia.isd.sks.security;

import com.taltavia.isd.sks.wrapper.EngineException;

public class SKSDialog {

    public static String ask(String name) {
        String answer = System.getProperty("sks.dialog." + name);
        if (answer == null) {
            throw new EngineException.OperationCanceledException();
        }
        return answer;
    }
}
