/*
 * Starts one shell process, writes each non-null command on its own line followed by exit, then
 * reads standard output and standard error into strings and waits for the shell to end. On an
 * IOException or interruption the message is logged and whatever was already read is returned,
 * with the rest left null. The process is destroyed on every path through the finally block.
 */
package cn.lanvorio.androidapp.helper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs commands in one shell ("su" as root, else "sh") and collects what it printed.
 */
public class ShellHelper {

    private static final String TAG = ShellHelper.class.getSimpleName();

    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        String successMsg = null;
        String errorMsg = null;
        Process process = null;
        try {
            // If the chosen binary cannot be started, exec throws and both messages stay null.
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                }
            }
            // exit ends the shell after the commands, so its output streams reach end of file and
            // the reads below can finish.
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            successMsg = read(process.getInputStream());
            errorMsg = read(process.getErrorStream());
            process.waitFor();
        } catch (IOException e) {
            WeLog.e(TAG, e.getMessage());
        } catch (InterruptedException e) {
            WeLog.e(TAG, e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(successMsg, errorMsg);
    }

    /**
     * Lines are appended without separators, so two output lines "a" and "b" come back as "ab".
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * A field is null when the step that fills it was not reached; an empty string means the
     * stream produced no output.
     */
    public static class CommandResult {
        public String successMsg;
        public String errorMsg;

        public CommandResult(String successMsg, String errorMsg) {
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
