package gov.velvetro.eag.util.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Runs a command, echoing its standard output to System.out and its standard error to System.err
 * while it runs. Both streams are drained at once, so a command that writes much to either one
 * cannot block.
 */
public class CommandLineStderrStdout {

    /**
     * @param command the program and its arguments, run without a shell
     * @return exit value of the command
     */
    public static int run(String[] command) {
        Process p;
        try {
            p = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            throw new Error("command not found: " + String.join(" ", command), e);
        }
        Thread stderr = echo(p.getErrorStream(), System.err);
        Thread stdout = echo(p.getInputStream(), System.out);
        try {
            int retval = p.waitFor();
            stdout.join();
            stderr.join();
            return retval;
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    static Thread echo(final InputStream in, final PrintStream out) {
        Thread thread = new Thread() {
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        out.println(line);
                    }
                } catch (IOException e) {
                    out.println("IO Exception caught");
                }
            }
        };
        thread.start();
        return thread;
    }
}
