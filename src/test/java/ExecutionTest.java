/*
 * Runs the Execution class in a child JVM for each case and checks its merged console output and
 * the files it leaves behind. A class-wide loopback listener serves the Selenium check. Before
 * each test, a fresh temp folder gets a copy of the sample suite, an out folder and a
 * tool.properties file. Every run passes -c for that folder and --selenium for the listener,
 * followed by the test's own arguments. useRunner and useCommand rewrite codecept_cmd between
 * runs, and assertResults reads CodeProcessResult.log from out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.OutputFormat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as its users do, in a child JVM (it ends with System.exit), with stubs/codecept
 * on a copy of the sample suite and a listener of its own for the Selenium check.
 */
public class ExecutionTest {
	/**
	 * Lives for the whole class, and its port is handed to every run.
	 */
	private static ServerSocket selenium;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File project;
	private File out;

	@BeforeClass
	public static void startSelenium() throws IOException {
		// Port 0 lets the OS choose a free port, and binding to loopback keeps the listener local.
		selenium = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Each connection is closed as soon as it is accepted. The loop ends when stopSelenium
		// closes the socket, because accept then throws and the empty catch swallows it.
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					selenium.accept().close();
				}
			} catch (IOException e) {
			}
		});
		// As a daemon, the thread cannot keep the JVM alive.
		accept.setDaemon(true);
		accept.start();
	}

	@AfterClass
	public static void stopSelenium() throws IOException {
		selenium.close();
	}

	@Before
	public void writeProject() throws IOException {
		project = tmp.getRoot();
		File suite = new File(project, "tests/selenium");
		suite.mkdirs();
		// The relative paths make the tests depend on being run from the project's base directory.
		for (File file : new File("stubs/project/tests/selenium").listFiles()) {
			Files.copy(file.toPath(), new File(suite, file.getName()).toPath());
		}
		out = tmp.newFolder("out");
		// codecept_cmd is absolute, so it resolves whatever directory the command is run from.
		Files.writeString(new File(project, "tool.properties").toPath(), "codecept_dir=" + project
				+ "\ncodecept_cmd=" + new File("stubs/codecept").getAbsolutePath() + "\ntemp_dir=" + out
				+ "\nprocess_num=2\nenv=\n");
	}

	@Test
	public void helpPrintsTheUsageAndEnds() throws Exception {
		String output = run("-h");
		// The usage text is expected with a CRLF line break.
		assertTrue(output, output.contains("Usage:\r\n  java -jar processTool.jar"));
		assertFalse(output, output.contains("Check tool's running environment"));
	}

	@Test
	public void commandLineOptionsWinOverToolProperties() throws Exception {
		File other = tmp.newFolder("other");
		// -l moves the result log away from temp_dir.
		run("-l", other.getPath(), "-t", "LoginCept.php");
		assertTrue(new File(other, "CodeProcessResult.log").exists());
		assertFalse(new File(out, "CodeProcessResult.log").exists());
	}

	@Test
	public void withoutToolPropertiesItWarnsAndKeepsTheDefaultCommand() throws Exception {
		// With no tool.properties, the default command fails to run, so the codeception
		// environment check reports ERR.
		String output = run("-c", tmp.newFolder("empty").getPath());
		assertTrue(output, output.contains("Warning: we can't find the tool.properties file"));
		assertStopsAt(output, "codeception environment");
		assertTrue(output, output.contains("Error: codecept is could not runnable!"));
	}

	@Test
	public void anErrInTheEnvironmentCheckStopsTheTool() throws Exception {
		// Each bad option fails exactly one check, and no case starts.
		assertStopsAt(run("-s", "nosuch"), "codeception suite");
		assertStopsAt(run("-l", new File(project, "nosuch").getPath()), "Temporary directory");
		assertStopsAt(run("--selenium", "999.1.1"), "Selenium");
		// A port is taken and then released, so nothing listens on it when the tool connects.
		int closed_port;
		try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			closed_port = closed.getLocalPort();
		}
		assertStopsAt(run("--selenium", "127.0.0.1:" + closed_port), "Selenium");
		String output = run("-t", "LoginCept.php");
		assertTrue(output, output.contains(OutputFormat.outputLine("Selenium", "OK")));
		assertFound(output, "^LoginCept\\.php\\(\\d+s\\)\\.+ PASS \\(r0\\)$");

		// pwd runs, but its output is not a codeception version.
		useCommand("pwd");
		output = run();
		assertStopsAt(output, "codeception environment");
		assertTrue(output, output.contains("Error: pwd is not a codeception command!"));
	}

	@Test
	public void runsEachCaseOfTheSuiteAndRecordsIt() throws Exception {
		// Each status line shows the case, its whole seconds and its attempt index, r0 being the
		// first attempt.
		String output = run("-p", "2");
		assertFound(output, "^LoginCept\\.php\\(\\d+s\\)\\.+ PASS \\(r0\\)$");
		assertFound(output, "^SearchCest\\.php\\(\\d+s\\)\\.+ PASS \\(r0\\)$");
		assertFound(output, "^CheckoutCept\\.php\\(\\d+s\\)\\.+ FAILED \\(r0\\)$");
		assertFound(output, "\nThe program running time is: \\d+s\\s*$");
		assertTrue(read(new File(out, "SearchCest.php.r0.log")).contains("I search for 'codeception'"));
		// Codeception's HTML report is saved only under the attempt-suffixed name.
		assertTrue(new File(project, "tests/_log/LoginCept.php.r0.html").exists());
		assertFalse(new File(project, "tests/_log/LoginCept.php.html").exists());
		// Seconds are stripped and the lines sorted, since the parallel finish order varies.
		assertResults("CheckoutCept.php.r0=FAILED", "LoginCept.php.r0=PASS", "SearchCest.php.r0=PASS");
	}

	@Test
	public void runnerFaultsAreRecordedAndDoNotStopTheRun() throws Exception {
		// The runner floods stderr with 100000 bytes and exits 255. No seconds are recorded, so
		// the status shows "(s)" and the log line ends at "FAILED:".
		useRunner("head -c 100000 /dev/zero >&2\necho 'Time: 00:01.500, Memory: 8.00MB'\nexit 255");
		assertFound(run("-t", "LoginCept.php"), "^LoginCept\\.php\\(s\\)\\.+ FAILED \\(r0\\)$");
		assertResults("LoginCept.php.r0=FAILED:");

		// The version call exits before the rm, so only the first case run deletes the script, and
		// later cases cannot start. The run must still reach its end.
		useRunner("rm \"$0\"");
		assertTrue(run("-p", "1").contains("The program running time is"));
	}

	@Test
	public void groupRunsOnlyTheFilesOfThoseGroups() throws Exception {
		run("-g", "smoke", "search");
		assertResults("LoginCept.php.r0=PASS", "SearchCest.php.r0=PASS");
	}

	@Test
	public void testCasesRunsOnlyTheNamedFilesOfTheSuite() throws Exception {
		// A named file that is not in the suite is skipped and gets no result line.
		run("-t", "SearchCest.php", "MissingCept.php");
		assertResults("SearchCest.php.r0=PASS");
	}

	@Test
	public void insuranceRetriesAFailingCaseAndKeepsEachScreenshot() throws Exception {
		// The case always fails, so -i 3 yields attempts r0 to r2, each with its own screenshot.
		run("-i", "3", "-t", "CheckoutCept.php");
		assertResults("CheckoutCept.php.r0=FAILED", "CheckoutCept.php.r1=FAILED", "CheckoutCept.php.r2=FAILED");
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(project, "tests/_log/CheckoutCept.php.r" + i + ".fail.png").exists());
		}
		assertFalse(new File(project, "tests/_log/CheckoutCept.php.fail.png").exists());
	}

	@Test
	public void envIsHandedToCodeception() throws Exception {
		run("-e", "staging", "-t", "LoginCept.php");
		assertTrue(read(new File(out, "LoginCept.php.r0.log")).contains("Environment: staging"));
	}

	@Test
	public void singleProcessEchoesTheRunnerOutputAndEnds() throws Exception {
		// With one process, the runner's output is echoed as is, and no per-case status lines
		// appear.
		String output = run("-p", "1");
		assertTrue(output, output.contains("I open the login page\nI see 'Welcome'\n"));
		assertTrue(output, output.contains("I search for 'codeception'\nI see 3 results\n"));
		assertFalse(output, output.contains("PASS (r0)"));
		assertResults("CheckoutCept.php.r0=FAILED", "LoginCept.php.r0=PASS", "SearchCest.php.r0=PASS");
	}

	private String run(String... args) throws Exception {
		// The child uses the same Java installation and target/classes, so the main classes must
		// be compiled first.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "Execution", "-c", project.getPath(),
				"--selenium", "127.0.0.1:" + selenium.getLocalPort()));
		cmd.addAll(Arrays.asList(args));
		File log = tmp.newFile();
		// Sending stderr into a file, not a pipe, means the child cannot block on a full buffer.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// After 60 seconds the child is killed, and the output so far goes into the failure
		// message.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("the tool did not end: " + read(log));
		}
		return read(log);
	}

	/** Points codecept_cmd at a shell script that answers the version check and runs body for a case. */
	private void useRunner(String body) throws IOException {
		File runner = tmp.newFile();
		// A call with no arguments gets a version line and exits, and every other call runs body.
		Files.writeString(runner.toPath(), "#!/bin/sh\n[ $# = 0 ] && echo 'Codeception 2' && exit\n" + body + "\n");
		runner.setExecutable(true);
		useCommand(runner.getPath());
	}

	private void useCommand(String cmd) throws IOException {
		Path properties = new File(project, "tool.properties").toPath();
		// Since "." stops at a newline, only the codecept_cmd line is replaced. cmd is a
		// replacement string, so a "$" or "\" in it would be read specially.
		Files.writeString(properties, Files.readString(properties).replaceAll("codecept_cmd=.*", "codecept_cmd=" + cmd));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void assertFound(String output, String regex) {
		// MULTILINE makes ^ and $ match at each line.
		assertTrue(output, Pattern.compile(regex, Pattern.MULTILINE).matcher(output).find());
	}

	private static void assertStopsAt(String output, String check) {
		assertTrue(output, output.contains(OutputFormat.outputLine(check, "ERR")));
		// A missing start banner means the tool stopped before running any case.
		assertFalse(output, output.contains("-- Start running codeception --"));
	}

	/** Compares CodeProcessResult.log, each line less its seconds, in sorted order. */
	private void assertResults(String... expected) throws IOException {
		// The seconds are stripped only where they are followed by "\n", so a last line with no
		// newline keeps them.
		String[] lines = read(new File(out, "CodeProcessResult.log")).replaceAll(":\\d+\n", "\n").split("\n");
		Arrays.sort(lines);
		assertEquals(Arrays.asList(expected), Arrays.asList(lines));
	}
}
