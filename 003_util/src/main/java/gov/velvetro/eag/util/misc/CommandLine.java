/*
 * Wraps Runtime.exec for two jobs. One checks that a command can be found by running which. The
 * other runs a command while echoing its output and returns its exit value. Exec failures and
 * interruptions are rethrown as Error, so callers see no checked exceptions.
 */
package gov.velvetro.eag.util.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandLine {
    public static boolean exists(String command) {
        String whichCommand = "which "+command;
        String line = null;
        Process p;
        try {
            p = Runtime.getRuntime().exec(whichCommand);
        } catch (IOException e) {
            throw new Error(e);
        }
        BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            if( (line=is.readLine()) != null) {
                // Only the first output line is read. For exists("ls"), a line such as /bin/ls
                // contains ls and gives true, while empty output gives false in the branch below.
                if(line.indexOf(command) == -1) {
                    System.out.println("command="+command+" not found");
                    return false;
                }
            } else {
                System.out.println("which does not seem to work on this system");
                return false;
            }
        } catch (IOException e) {
            throw new Error(e);
        }
        return true;
    }
    
    /**
     * 
     * @param command
     * @return retval  exit value of the command
     */
    public static int run(String command) {
        int retval;
        Process p;
        try {
            // Runtime.exec splits the string on whitespace, so quotes do not group arguments.
            p = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            throw new Error("command not found: "+command, e);
        }
        BufferedReader bufferedReader = 
            new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Standard error is echoed by its own thread, so a full error pipe can't block the command.
        Thread errorThread = CommandLineStderrStdout.echo(p.getErrorStream(), System.err);
        String line;
        try {
            // Standard output is read to the end before waitFor.
            while ((line = bufferedReader.readLine()) != null) {
                System.out.println(line);
            }
        } catch (IOException e) {
            // A read failure only stops the echo loop; the method still waits and returns the exit
            // value.
            System.out.println("IO Exception caught");
        }
        try {
            p.waitFor();
            errorThread.join();
        } catch (InterruptedException e1) {
            throw new Error(e1);
        }
        retval = p.exitValue();
        return retval;
    }
}
