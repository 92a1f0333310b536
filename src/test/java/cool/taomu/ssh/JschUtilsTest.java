/*
 * Tests JschUtils against an in-process SSH server whose SFTP root is a temporary directory.
 * Command output is checked, and SFTP round trips are checked through the channel and also
 * directly on disk. The interactive shell is checked too, as are connection failures for a wrong
 * password and for an unknown host key. One shared connection opens in start and closes in stop
 * before the server does. The test that changes user.home restores it in finally.
 */
package cool.taomu.ssh;

import static org.junit.jupiter.api.Assertions.*;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import lombok.val;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class JschUtilsTest {

	@TempDir
	static Path root;

	static SshServerStub server;

	static JschUtils jsch;

	@BeforeAll
	static void start() {
		// With port 0 the server picks the port; connect reads it back through getPort.
		server = new SshServerStub(0, "user", "secret", root);
		jsch = connect("secret");
	}

	@AfterAll
	static void stop() throws Exception {
		jsch.close();
		server.close();
	}

	/**
	 * Host-key checking is off, so only the password decides success; the constructor already
	 * connects, which is why a wrong password throws here rather than on first use.
	 */
	static JschUtils connect(String password) {
		val config = new Hashtable<String, String>();
		config.put("StrictHostKeyChecking", "no");
		return new JschUtils("127.0.0.1", "user", password, server.getPort(), config);
	}

	@Test
	void sshExecReturnsOutput() throws Exception {
		try (JschUtils.Ssh ssh = jsch.Ssh()) {
			// Both echo lines come back joined, each ending in a newline.
			assertEquals("one\ntwo\n", ssh.exec("echo one; echo two", "UTF-8"));
		}
	}

	@Test
	void sftpPutBytesAndGet() throws Exception {
		val bytes = "some bytes".getBytes();
		try (JschUtils.Sftp sftp = jsch.Sftp()) {
			sftp.put("bytes.txt", bytes);
			assertArrayEquals(bytes, Files.readAllBytes(root.resolve("bytes.txt")));
			assertArrayEquals(bytes, sftp.get("bytes.txt"));
			// A missing remote file surfaces as SftpException, not as an empty array.
			assertThrows(SftpException.class, () -> sftp.get("missing.txt"));
		}
	}

	@Test
	void sftpPutFileAndGetToFile(@TempDir Path local) throws Exception {
		val src = Files.writeString(local.resolve("src.txt"), "a local file");
		val dst = local.resolve("dst.txt");
		try (JschUtils.Sftp sftp = jsch.Sftp()) {
			sftp.put(src.toString(), "file.txt");
			sftp.get("file.txt", dst.toString());
		}
		assertEquals("a local file", Files.readString(dst));
	}

	@Test
	void sftpPutStream() throws Exception {
		try (JschUtils.Sftp sftp = jsch.Sftp()) {
			sftp.put(new ByteArrayInputStream("a stream".getBytes()), "stream.txt");
		}
		assertEquals("a stream", Files.readString(root.resolve("stream.txt")));
	}

	@Test
	@Timeout(30)
	void shellReturnsAllPrinted() throws Exception {
		try (JschUtils.Shell shell = jsch.Shell()) {
			val output = shell.exec(new String[] { "echo first", "echo second" });
			// Only containment is checked, not exact text, and the full output is the failure
			// message.
			assertTrue(output.contains("first") && output.contains("second"), output);
		}
	}

	@Test
	void connectRefusedOrChecked(@TempDir Path home) throws Exception {
		assertThrows(JSchException.class, () -> connect("wrong"));
		val userHome = System.getProperty("user.home");
		// Without the config map host-key checking stays on, so with an empty home the server's
		// key is unknown and connecting throws. Once the key is written to that home's
		// .ssh/known_hosts, the same call succeeds.
		System.setProperty("user.home", home.toString());
		try {
			assertThrows(JSchException.class, () -> new JschUtils("127.0.0.1", "user", "secret", server.getPort()));
			Files.createDirectories(home.resolve(".ssh"));
			// For a non-default port, the entry uses the "[host]:port" form.
			Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + server.getPort() + " " + server.getHostKey() + "\n");
			try (JschUtils known = new JschUtils("127.0.0.1", "user", "secret", server.getPort()); JschUtils.Ssh ssh = known.Ssh()) {
				assertEquals("ok\n", ssh.exec("echo ok", "UTF-8"));
			}
		} finally {
			// Restoring user.home keeps later tests from seeing the deleted temp dir.
			System.setProperty("user.home", userHome);
		}
	}
}
