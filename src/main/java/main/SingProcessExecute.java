/*
 * Runs each selected test file of a suite as its own external runner process, with at most
 * global_process_num running at once, and retries failing runs. One instance acts as coordinator:
 * getStart fills event_process with unstarted slot threads, builds a runner command for each
 * matching file and hands it to pushInProcess, which waits through checkProcess for a free NEW
 * slot and starts it; waitAllProcessEnd then blocks until every slot is fresh again. Each started
 * slot executes run on its own thread, which captures the output, derives PASS, FAILED or process
 * failed, writes a per-attempt log, and renames the HTML report and failure screenshot with a .rN
 * suffix. The outcome also goes into the static process_result map. The volatile event_status flag
 * is the handshake: false while a slot runs, true once it has finished and its process_status can
 * be read.
 */
package main;

import common.FileOp;
import common.OutputFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Each instance is either the coordinator, which owns event_process and param, or one worker slot
 * holding a single command; extending Thread lets the state NEW mark a slot that has never been
 * started.
 */
public class SingProcessExecute extends Thread {
    /**
     * Builds a slot for the given command; checkProcess uses it when a failed attempt is retried.
     */
    public SingProcessExecute(String[] cmd) {
        this.cmd = cmd;
    }

    /**
     * Builds the coordinator or an empty slot, which is NEW with event_status true and
     * process_status 0, the state the coordinator treats as free.
     */
    public SingProcessExecute() {
    }

    /**
     * 获取启动目录
     */
    public void getStart() {
        // One slot per allowed parallel runner; getStart must run before pushInProcess or the wait
        // methods, which all read this array.
        this.event_process = new SingProcessExecute[global_process_num];

        String exe_dir = param.get("src_dir");
        // Only the suite directory src_dir/tests/suite is checked, and when it is missing the
        // whole program exits with status 0.
        File op_dir = new File(exe_dir + "/tests/" + param.get("suite"));
        if (!op_dir.isDirectory()) {
            System.out.println(exe_dir + " is not directory or not exists");
            System.exit(0);
        }

        for (int i = 0; i < global_process_num; i++) {
            SingProcessExecute newProcess = new SingProcessExecute();
            this.event_process[i] = newProcess;
        }

        String groups = param.get("group");
        String cases = param.get("test_cases");
        Object[] files = null;
        // Named test cases take precedence over groups, and either one replaces listing the whole
        // suite directory; both lists are split on single spaces.
        if (cases != null && !cases.equals("")) {
            String[] test_case = cases.split(" ");
            files = FileOp.checkFilesInSuite(exe_dir + "/tests/" + param.get("suite"), test_case);
        } else if (groups != null && !groups.equals("")) {
            String[] patt_strs = groups.split(" ");
            files = FileOp.findFilesIncludeText(exe_dir + "/tests/" + param.get("suite"), patt_strs);
        } else {
            files = op_dir.list();
        }
        for (Object fileObj : files) {
            String file = fileObj.toString();
            if (file.length() > 8) {
                // For "LoginCest.php" (length 13) substring 5..9 is "Cest", so only names with
                // Cept or Cest right before a four-character extension are run; names of eight
                // characters or fewer are skipped.
                String file_tag = file.substring(file.length() - 8, file.length() - 4);
                if (file_tag.equals("Cept") || file_tag.equals("Cest")) {
                    // The file name must stay at index 5, because run reads cmd[5] to name the
                    // log, report and screenshot of the attempt.
                    String[] cmd = { param.get("cmd"), "run", "-c", exe_dir, param.get("suite"), file,
                            "--html=" + file + ".html" , "--steps"};
                    // An empty env leaves the command as built, and a nonempty one appends --env
                    // and its value after the fixed arguments.
                    if (!param.get("env").equals("")) {
                        List<String> list = new ArrayList<String>();
                        for (int j = 0; j < cmd.length; j++) {
                            list.add(cmd[j]);
                        }
                        list.add("--env");
                        list.add(param.get("env"));
                        cmd = list.toArray(new String[1]);
                    }
                    // Blocks until a slot is free, which keeps at most global_process_num runners
                    // going at once.
                    pushInProcess(cmd);
                }
            }
        }
        waitAllProcessEnd();
    }

    /**
     * 执行
     */
    public void run() {
        // Marks the slot busy before the process starts, so the coordinator does not treat it as
        // free while it runs.
        this.event_status = false;
        this.event_empty = false;
        try {
            String run_file = cmd[5];
            // For example, LoginCest.php on its first attempt (circle_run_time 0) gives
            // LoginCest.php.r0.
            String record_run_file = run_file + ".r" + this.circle_run_time;
            String line = null;
            String run_time = "";
            Process process = Runtime.getRuntime().exec(cmd, null, null);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(ir);
            String content = "";
            // Starts as PASS and is lowered only by the usage text on stderr, a nonzero exit code
            // or an interrupt.
            String status = "PASS";
            // Stderr is read on a thread of its own, so that a runner filling it cannot block stdout.
            FutureTask<byte[]> err_info = new FutureTask<byte[]>(process.getErrorStream()::readAllBytes);
            new Thread(err_info).start();
            while ((line = br.readLine()) != null) {
                // Stdout and then stderr are collected in one string with CRLF line ends, which
                // becomes the attempt's log.
                content += line + "\r\n";
                // Converts the runner's summary line to whole seconds. "Time: 1.5 minutes, ..."
                // gives 90, and "Time: 12.7 seconds" gives 12. A time in another form is not read.
                if (line.length() > 10 && line.matches("Time: \\d+(\\.\\d+)? .*")) {
                    String[] str_arr = line.split(" ");
                    float f_run_time = Float.valueOf(str_arr[1]);
                    if (str_arr[2].equals("minute,") || str_arr[2].equals("minutes,")) {
                        f_run_time = Float.valueOf(str_arr[1]) * 60;
                    }
                    int i_run_time = (int) f_run_time;
                    run_time = String.valueOf(i_run_time);
                }
                // With a single slot every line is echoed live; with more, only one summary line
                // per attempt is printed further down.
                if (global_process_num == 1) {
                    System.out.println(line);
                }
            }
            // get blocks until the stderr thread has read the stream to its end, which happens
            // once the process closes it.
            br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(err_info.get())));
            while ((line = br.readLine()) != null) {
                content += line + "\r\n";
                if (global_process_num == 1) {
                    System.out.println(line);
                }
                // The runner printing its usage text for the run command is taken as a bad
                // invocation, not a test result.
                if (line.indexOf("run [-c|--config CONFIG]") != -1) {
                    status = "process failed";
                }
            }
            try {
                process.waitFor();
                int code = process.exitValue();
                // Any exit code but 0 turns PASS into FAILED, and a "process failed" status is kept
                // as it is.
                if (code != 0) {
                    if (status.equals("PASS")) {
                        status = "FAILED";
                    }
                }
            } catch (InterruptedException e) {
                status = "process failed";
                e.printStackTrace();
            }
            // Maps the outcome to process_status 1 for PASS, 2 for process failed and 3 for
            // FAILED; values above 1 make checkProcess consider a retry.
            if (status.equals("process failed")) {
                process_status = 2;
            } else if (status.equals("FAILED")) {
                process_status = 3;
            } else {
                process_status = 1;
            }

            // 记录执行log
            // The ".rN" suffix gives each attempt its own log instead of overwriting the
            // previous one.
            try (FileOutputStream out = new FileOutputStream(param.get("dest_dir") + "/" + record_run_file + ".log")) {
                out.write(content.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The replace collapses the double slash that appears when src_dir ends in a slash.
            String log_dir = (param.get("src_dir") + "/tests/_log/").replace("//", "/");
            String html_file_path = log_dir + run_file + ".html";
            File html_file = new File(html_file_path);
            // The report is moved to the attempt name so a retry, which writes the same plain
            // name, cannot overwrite it; an older copy is deleted first so the rename is not
            // blocked by an existing target.
            if (html_file.exists()) {
                File html_file_copy = new File(log_dir + record_run_file + ".html");
                if (html_file_copy.exists()) {
                    html_file_copy.delete();
                }
                html_file.renameTo(html_file_copy);
                
            }

            // 获取图片
            String png_file_path = log_dir + run_file + ".fail.png";
            // Screenshots are handled only for runs that did not pass: first
            // LoginCest.php.fail.png is tried, then LoginCest.fail.png with .php dropped, which is
            // moved to LoginCest.r0.fail.png.
            if (!status.equals("PASS")) {
                File png_file = new File(png_file_path);
                if (png_file.exists()) {
                    File png_file_copy = new File(log_dir + record_run_file + ".fail.png");
                    png_file.renameTo(png_file_copy);
                }else{
                    File png_file_no_ext = new File(png_file_path.replace(".php",""));
                    if(png_file_no_ext.exists()){
                        File png_file_copy = new File(log_dir + record_run_file.replace(".php","") + ".fail.png");
                        png_file_no_ext.renameTo(png_file_copy);
                    }                    
                }
            }
            // 输出结果
            if (global_process_num > 1) {
                System.out.println(OutputFormat.outputLine(run_file + "(" + run_time + "s)", status + " (r"
                        + String.valueOf(this.circle_run_time) + ")"));
            }
            // The key is the attempt name, so each retry adds its own entry, e.g. LoginCest.php.r1
            // = FAILED:12; the time part stays empty when no Time line was seen.
            process_result.put(record_run_file, status + ":" + run_time);
            // Set last, after process_status and the result are stored, so the coordinator sees a
            // finished slot only once its outcome is complete.
            this.event_status = true;
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Mark the slot ended as a process failure, so that it is retried or replaced and the
            // waiting loops can finish.
            this.process_status = 2;
            this.event_status = true;
            e.printStackTrace();
        }
    }

    /**
     * 事件通信
     */
    public boolean eventEnd() {
        // True means the slot is not running: it was never started, or its run has finished.
        return this.event_status;
    }

    /**
     * 投放进程
     */
    public void pushInProcess(String[] cmd) {
        // Each pass first lets checkProcess block while every slot is busy and recycle ended ones;
        // the first NEW slot found then gets the command, is marked busy and started, and the loop
        // ends.
        boolean exit = false;
        while (!exit) {
            checkProcess();
            for (int i = 0; i < this.event_process.length; i++) {
                // NEW means start has never been called, and a Thread can be started only once, so
                // only such slots can take a command.
                if (this.event_process[i].getState().toString().equals("NEW")) {
                    exit = true;
                    this.event_process[i].setCmd(cmd);
                    this.event_process[i].setProcessEnd(false);
                    this.event_process[i].setConfig(this.param);
                    this.event_process[i].start();
                    break;
                }
            }
            try {
                // The one-millisecond pause keeps the polling loop from spinning at full speed.
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 等待进程完结
     */
    public void waitAllProcessEnd() {
        while (true) {
            checkProcess();
            int end_number = 0;
            for (int i = 0; i < this.event_process.length; i++) {
                if (this.event_process[i].eventEnd() && this.event_process[i].getStatus() == 0) {
                    end_number += 1;
                }
            }
            // Unstarted and replaced slots count as ended because event_status starts true, so the
            // wait can end. A slot that ended after checkProcess looked at it still has its status,
            // so it waits for the next pass, which retries or replaces it.
            if (end_number >= this.event_process.length) {
                return;
            }
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * check进程
     */
    public void checkProcess() {
        boolean exit = false;
        // Blocks until at least one slot is not running.
        while (!exit) {
            exit = true;
            int run_number = 0;
            for (int i = 0; i < this.event_process.length; i++) {
                if (!this.event_process[i].eventEnd()) {
                    run_number += 1;
                }
            }
            if (run_number == this.event_process.length) {
                exit = false;
            }
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // insurance is the total number of attempts per test, and zero, one or a negative value
        // allows no retries. With insurance 3 a failing test runs as r0, r1 and r2, since a retry
        // is made only while the attempt index is below 2.
        int run_time_limit = 0;
        if (Integer.valueOf(param.get("insurance").toString()) > 0) {
            run_time_limit = Integer.valueOf(param.get("insurance").toString());
        }
        for (int i = 0; i < this.event_process.length; i++) {
            if (this.event_process[i].eventEnd()) {
                // Only a slot that reached a failing result is retried; the new thread gets the
                // same command and an attempt index one higher.
                if (this.event_process[i].getStatus() > 1 && this.event_process[i].getRunTime() < run_time_limit - 1) {
                    int run_time = this.event_process[i].getRunTime();
                    SingProcessExecute newProcess = new SingProcessExecute(this.event_process[i].getCmd());
                    this.event_process[i] = newProcess;
                    this.event_process[i].setProcessEnd(false);
                    this.event_process[i].setConfig(this.param);
                    this.event_process[i].setRunTime(run_time + 1);
                    this.event_process[i].start();
                } else {
                    // A slot that finished with a result and is not retried is swapped for a fresh
                    // NEW slot, so pushInProcess can reuse the position and waitAllProcessEnd can
                    // count it as done; fresh slots with status 0 are left alone.
                    if (this.event_process[i].getStatus() > 0) {
                        SingProcessExecute newProcess = new SingProcessExecute();
                        this.event_process[i] = newProcess;
                    }
                }
            }
        }
    }

    /**
     * 进程结束
     */
    public void processEnd() {
        // Waits only until no slot is running, without the status check of waitAllProcessEnd, so
        // ended slots still awaiting a retry do not hold it.
        boolean exit = false;
        while (!exit) {
            exit = true;
            for (int i = 0; i < this.event_process.length; i++) {
                if (!this.event_process[i].eventEnd()) {
                    exit = false;
                    break;
                }
            }
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置config
     */
    public void setConfig(Map param) {
        // Slots use the same map object as the coordinator; run reads src_dir and dest_dir from
        // it.
        this.param = param;
    }

    /**
     * 进程状态
     */
    public int getStatus() {
        // Returns 0 for a fresh slot, then 1, 2 or 3 as set by run.
        return this.process_status;
    }

    public String[] getCmd() {
        return cmd;
    }

    /**
     * Becomes false once run has started on this slot.
     */
    public boolean eventEmpty() {
        return this.event_empty;
    }

    public void setCmd(String[] cmd) {
        this.cmd = cmd;
    }

    public void setRunTime(int num) {
        // Adds to the count rather than setting it; on a new slot, which starts at 0, passing the
        // previous index plus one yields that value.
        this.circle_run_time += num;
    }

    public int getRunTime() {
        // Attempt index of this slot, used for the .rN suffix and the retry limit.
        return this.circle_run_time;
    }

    public void setProcessEnd(boolean v) {
        this.event_status = v;
    }

    public void writeResult() {
        // Writes one key=value line per recorded attempt to CodeProcessResult.log in dest_dir, in
        // HashMap iteration order rather than run order; attempts recorded after the call are not
        // included.
        try (FileOutputStream out = new FileOutputStream(param.get("dest_dir") + "/" + "CodeProcessResult" + ".log")) {
            String content = "";
            Iterator it = process_result.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry) it.next();
                content += entry.getKey().toString() + "=" + entry.getValue().toString() + "\n";
            }
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 事件通信
    private volatile boolean event_status = true;

    // 储存config
    private Map<String, String> param;

    // 进程状态
    private int process_status = 0;

    // 事件状态
    private boolean event_empty = true;

    // 用例执行circle
    private int circle_run_time = 0;

    // 进程统一目标
    private SingProcessExecute[] event_process;

    // 单进程目标
    private String[] cmd;

    // 存放process
    public static Map process_result = Collections.synchronizedMap(new HashMap<String, String>());

    // 进程数目
    public static int global_process_num;
}
