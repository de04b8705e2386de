package kd.tdc.sucp.formplugin.web;

import host.FormView;
import host.Session;
import host.Shell;

/** Runs a shell command as a user types it and gives the form that has the focus after it. */
public final class ShellRun {
    private ShellRun() {
    }

    public static FormView run(String command) {
        Shell.run(command);
        return Session.get().focus();
    }
}
