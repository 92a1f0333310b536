// Stand-in for a real SSH server, for running and testing here: Apache MINA SSHD does the SSH work.
package cool.taomu.ssh;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.eclipse.xtext.xbase.lib.Exceptions;

public class SshServerStub implements AutoCloseable {

	private final SshServer server = SshServer.setUpDefaultServer();

	public SshServerStub(int port, String user, String password, Path root) {
		try {
			server.setHost("127.0.0.1");
			server.setPort(port);
			server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
			// Only the one user and password given here are accepted, unlike a real server, which
			// checks the host's own accounts.
			server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
			server.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
			server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
			server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
			// SFTP paths resolve under root, not the server's real filesystem.
			server.setFileSystemFactory(new VirtualFileSystemFactory(root));
			server.start();
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public int getPort() {
		return server.getPort();
	}

	// the host public key as known_hosts writes it, e.g. "ecdsa-sha2-nistp256 AAAA..."
	public String getHostKey() {
		try {
			return PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	// args: port user password root
	public static void main(String[] args) throws Exception {
		new SshServerStub(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]).toAbsolutePath());
		Thread.currentThread().join();
	}
}
