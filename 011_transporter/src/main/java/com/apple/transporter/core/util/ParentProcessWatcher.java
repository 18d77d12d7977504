package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Optional;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * Executes a specific action when the parent process dies.
 */
public class ParentProcessWatcher {

    /**
     * construct your ParentProcessWatcher object and call start at a certain point in you application's life to watch!
     * @param actionToRunOnDeath an action to run when the parent process dies
     */
    public ParentProcessWatcher(@Nonnull final Runnable actionToRunOnDeath) {
        // The action is required up front so the watcher thread never has a null to run.
        this.actionToRunOnDeath = ParamCheck.requireNonNull(actionToRunOnDeath, "actionToRunOnDeath");
    }

    public void start() {

        // A second start is rejected because each watcher owns exactly one thread.
        if(null != this.watcherThread) {
            throw new IllegalStateException("Parent Process Watcher has already been started");
        }

        this.watcherThread = Executors.defaultThreadFactory().newThread(() -> {

            final ProcessHandle processHandle = ProcessHandle.current();
            final Optional<ProcessHandle> parent = processHandle.parent();

            // With no visible parent, the watcher logs once and ends without ever running the
            // action.
            if(parent.isPresent()) {

                // Info is captured now, while the parent is still alive, since it may be
                // unavailable after exit.
                final String processInfo = parent.map(ProcessHandle::info).map(ProcessHandle.Info::toString).orElse("process info not available.");

                try {
                    // Blocks this thread until the parent exits; the action runs only after that.
                    final ProcessHandle parentProcess = parent.get().onExit().get();
                    Logger.warn("The parent process has died info: " + processInfo);
                    this.actionToRunOnDeath.run();
                } catch(Exception e) {
                    // Wrapping ends the watcher thread with an uncaught exception instead of
                    // running the action.
                    throw new RuntimeException(e);
                }
            } else {
                Logger.warn("Could not find a parent process.");
            }
        });

        this.watcherThread.setName("parent-watcher");
        // Daemon so a still-waiting watcher does not keep the JVM alive at shutdown.
        this.watcherThread.setDaemon(true);
        this.watcherThread.start();
    }

    private final Runnable actionToRunOnDeath;

    private transient Thread watcherThread;
}
