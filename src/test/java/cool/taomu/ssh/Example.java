/*
 * Runs each channel the library offers against a live host and prints each result: a remote
 * command over Ssh, uploads and downloads over Sftp, and a scripted Shell session. The Sftp part
 * covers three sources: bytes, a local file and a stream. Each channel sits in its own
 * try-with-resources inside the outer JschUtils block, so every channel closes before the
 * connection does.
 */
package cool.taomu.ssh;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import lombok.val;

// A short example of the library as a caller uses it; args: host port user password
public class Example {

	public static void main(String[] args) throws Exception {
		val config = new Hashtable<String, String>();
		// With host-key checking off, the example can reach a host that has no entry in
		// known_hosts.
		config.put("StrictHostKeyChecking", "no");
		// The arguments are given as host, port, user, password, but the constructor takes the
		// port last, after the password.
		try (JschUtils jsch = new JschUtils(args[0], args[2], args[3], Integer.parseInt(args[1]), config)) {
			try (JschUtils.Ssh ssh = jsch.Ssh()) {
				System.out.println("exec: " + ssh.exec("echo hello from $(hostname)", "UTF-8"));
			}
			try (JschUtils.Sftp sftp = jsch.Sftp()) {
				sftp.put("example-bytes.txt", "some bytes".getBytes());
				System.out.println("bytes read back: " + new String(sftp.get("example-bytes.txt")));
				val local = Files.createTempFile("example", ".txt");
				Files.writeString(local, "a local file");
				sftp.put(local.toString(), "example-file.txt");
				val copy = Files.createTempFile("example", ".copy");
				sftp.get("example-file.txt", copy.toString());
				System.out.println("file downloaded: " + Files.readString(copy));
				sftp.put(new ByteArrayInputStream("a stream".getBytes()), "example-stream.txt");
				System.out.println("stream read back: " + new String(sftp.get("example-stream.txt")));
			}
			try (JschUtils.Shell shell = jsch.Shell()) {
				System.out.println("shell: " + shell.exec(new String[] { "echo one", "echo two", "exit" }));
			}
		}
	}
}
