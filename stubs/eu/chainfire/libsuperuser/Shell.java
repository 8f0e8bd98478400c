/*
 * Stand-in for libsuperuser's Shell (not served by any registry): only the members this program
 * calls, running a real sh or su process.
 *
 * Each Interactive owns one process and three daemon threads: a worker that runs the queued
 * commands one at a time and calls every listener, a stdout reader, and a stderr reader (stderr is
 * discarded unless setWantSTDERR(true) merges it into stdout). Failure exit codes: -1 watchdog
 * timeout (process killed), -2 shell died or already stopped, -3 shell could not be started.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Shell {
    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public interface OnCommandLineListener {
        void onCommandResult(int commandCode, int exitCode);

        void onLine(String line);
    }

    public static class Builder {
        private String program = "sh";
        private boolean wantStderr = false;
        private int watchdogSeconds = 0;

        public Builder useSH() {
            program = "sh";
            return this;
        }

        public Builder useSU() {
            program = "su";
            return this;
        }

        public Builder setWantSTDERR(boolean want) {
            wantStderr = want;
            return this;
        }

        public Builder setWatchdogTimeout(int seconds) {
            watchdogSeconds = Math.max(0, seconds);
            return this;
        }

        /**
         * The flag is ignored here. In libsuperuser it switches the shell's logging down to a
         * minimum.
         */
        public Builder setMinimalLogging(boolean minimal) {
            return this;
        }

        /**
         * In libsuperuser, with the auto handler on (its default), a shell opened on a thread with
         * a Looper posts its callbacks to that thread through a Handler. This stub calls every
         * listener, onOpen included, on its worker thread. When the process cannot start or the
         * shell has already stopped, it calls them on the caller's thread instead.
         */
        public Interactive open(OnCommandResultListener onOpen) {
            return new Interactive(program, wantStderr, watchdogSeconds, onOpen);
        }
    }

    public static class Interactive {
        private static final int WATCHDOG_EXIT = -1;
        private static final int SHELL_DIED = -2;
        private static final int SHELL_EXEC_FAILED = -3;
        private static final Object EOF = new Object();

        private final Object lock = new Object();
        private final ArrayDeque<Command> queue = new ArrayDeque<>();
        private final LinkedBlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        private final int watchdogSeconds;
        private Process process;
        private OutputStream stdin;
        private volatile Thread worker;
        private volatile int pending = 0; // commands queued or executing whose callback has not returned
        private volatile boolean running = false;
        private volatile boolean closed = false;

        private Interactive(String program, boolean wantStderr, int watchdogSeconds, OnCommandResultListener onOpen) {
            this.watchdogSeconds = watchdogSeconds;
            try {
                process = new ProcessBuilder(program).redirectErrorStream(wantStderr).start();
            } catch (IOException | RuntimeException e) {
                if (onOpen != null) {
                    onOpen.onCommandResult(0, SHELL_EXEC_FAILED, Collections.emptyList());
                }
                return;
            }
            stdin = process.getOutputStream();
            running = true;
            // The start check is the first command: it keeps isIdle() false until onOpen has returned.
            queue.add(new Command("echo started", 0, onOpen, null, true));
            pending = 1;
            startThread("stdout", () -> readLines(process.getInputStream(), true));
            if (!wantStderr) {
                startThread("stderr", () -> readLines(process.getErrorStream(), false));
            }
            worker = startThread("worker", this::work);
        }

        public void addCommand(String command, int code, OnCommandResultListener listener) {
            add(new Command(command, code, listener, null, false));
        }

        public void addCommand(String command, int code, OnCommandLineListener listener) {
            add(new Command(command, code, null, listener, false));
        }

        public boolean isRunning() {
            return running && !closed;
        }

        public boolean isIdle() {
            return pending == 0;
        }

        public boolean waitForIdle() {
            if (Thread.currentThread() != worker) { // a callback waiting for itself would never return
                synchronized (lock) {
                    while (pending > 0 && running) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            return isRunning();
        }

        public void close() {
            if (process == null) {
                return;
            }
            waitForIdle();
            synchronized (lock) {
                closed = true;
                running = false;
                lock.notifyAll();
            }
            try {
                write("exit\n");
                stdin.close();
            } catch (IOException ignored) {
                // already gone
            }
            try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    kill();
                }
            } catch (InterruptedException e) {
                kill();
                Thread.currentThread().interrupt();
            }
        }

        private void add(Command command) {
            synchronized (lock) {
                if (running) {
                    queue.add(command);
                    pending++;
                    lock.notifyAll();
                    return;
                }
            }
            // Shell stopped: no worker is left, so fail the command on the caller's thread.
            report(command, SHELL_DIED, Collections.emptyList());
        }

        private void work() {
            try {
                Command command;
                while ((command = take()) != null && execute(command)) {
                    // next command
                }
            } catch (InterruptedException e) {
                // stop
            } finally {
                List<Command> left;
                synchronized (lock) {
                    running = false;
                    left = new ArrayList<>(queue);
                    queue.clear();
                    lock.notifyAll();
                }
                if (!closed) {
                    kill();
                }
                for (Command command : left) {
                    report(command, SHELL_DIED, Collections.emptyList());
                    finish(true);
                }
            }
        }

        private Command take() throws InterruptedException {
            synchronized (lock) {
                while (queue.isEmpty() && running) {
                    lock.wait(100);
                    if (queue.isEmpty() && !process.isAlive()) {
                        return null;
                    }
                }
                return running ? queue.poll() : null;
            }
        }

        /** Runs one command and calls its listener; returns false when the shell has to stop. */
        private boolean execute(Command command) throws InterruptedException {
            List<String> output = new ArrayList<>();
            int exitCode;
            try {
                String marker = "__END_" + UUID.randomUUID().toString().replace("-", "") + "__";
                write(command.text + "\necho " + marker + " $?\n");
                exitCode = await(marker, command, output);
            } catch (IOException e) {
                exitCode = SHELL_DIED;
            }
            boolean stop = exitCode < 0;
            if (command.openCheck) {
                exitCode = exitCode < 0 ? SHELL_EXEC_FAILED : 0;
                stop = exitCode != 0;
                output = Collections.emptyList();
            }
            if (stop) {
                kill();
            }
            report(command, exitCode, output);
            finish(stop);
            return !stop;
        }

        /** Collects lines up to the marker line and returns the exit code echoed after the marker. */
        private int await(String marker, Command command, List<String> output) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(watchdogSeconds);
            while (true) {
                Object item = lines.poll(100, TimeUnit.MILLISECONDS);
                if (item == null) {
                    if (watchdogSeconds > 0 && System.nanoTime() - deadline >= 0) {
                        return WATCHDOG_EXIT;
                    }
                    if (!process.isAlive() && lines.isEmpty()) {
                        return SHELL_DIED;
                    }
                    continue;
                }
                if (item == EOF) {
                    return SHELL_DIED;
                }
                String line = (String) item;
                int at = line.indexOf(marker);
                if (at != 0) { // output without a final newline ends up in front of the marker
                    String text = at < 0 ? line : line.substring(0, at);
                    output.add(text);
                    if (command.lineListener != null) {
                        command.lineListener.onLine(text);
                    }
                }
                if (at >= 0) {
                    try {
                        return Integer.parseInt(line.substring(at + marker.length()).trim());
                    } catch (NumberFormatException e) {
                        return SHELL_DIED;
                    }
                }
            }
        }

        private void report(Command command, int exitCode, List<String> output) {
            try {
                if (command.lineListener != null) {
                    command.lineListener.onCommandResult(command.code, exitCode);
                } else if (command.resultListener != null) {
                    command.resultListener.onCommandResult(command.code, exitCode, output);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        private void finish(boolean stop) {
            synchronized (lock) {
                if (stop) {
                    running = false;
                }
                pending--;
                lock.notifyAll();
            }
        }

        private void write(String text) throws IOException {
            synchronized (stdin) {
                stdin.write(text.getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
        }

        private void kill() {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }

        private void readLines(InputStream in, boolean keep) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (keep) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
                // stream closed with the process
            } finally {
                if (keep) {
                    lines.add(EOF);
                }
            }
        }

        private Thread startThread(String name, Runnable body) {
            Thread thread = new Thread(body, "Shell-" + name);
            thread.setDaemon(true);
            thread.start();
            return thread;
        }
    }

    private static final class Command {
        final String text;
        final int code;
        final OnCommandResultListener resultListener;
        final OnCommandLineListener lineListener;
        final boolean openCheck;

        Command(String text, int code, OnCommandResultListener resultListener, OnCommandLineListener lineListener, boolean openCheck) {
            this.text = text;
            this.code = code;
            this.resultListener = resultListener;
            this.lineListener = lineListener;
            this.openCheck = openCheck;
        }
    }
}
