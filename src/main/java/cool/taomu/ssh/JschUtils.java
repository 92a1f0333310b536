/*
 * Opens one password-authenticated SSH session and hands out wrappers that each open their own
 * channel on it. Ssh runs one command, Sftp copies files, byte arrays or streams with progress
 * logging, and Shell feeds lines to a shell and collects its output. The session is connected in
 * the constructor, before any factory method can be called. Failures are rethrown through
 * sneakyThrow, so checked JSch and IO exceptions escape undeclared.
 */
package cool.taomu.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.File;
import java.util.Hashtable;

import lombok.val;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;

@Slf4j
public class JschUtils implements AutoCloseable {

	public static class Ssh implements AutoCloseable {

		private ChannelExec exec = null;

		public Ssh(Session session) {
			try {
				// The channel is only opened here; exec connects it after the command and the
				// output stream are set.
				exec = (ChannelExec) session.openChannel("exec");
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		public String exec(String cmd, String charset) {
			try {
				exec.setCommand(cmd);
				// The stream is taken before connect so no early output is missed; toString then
				// blocks until the channel closes that stream.
				val input = exec.getInputStream();
				exec.connect();
				return IOUtils.toString(input, charset);
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		@Override
		public void close() throws Exception {
			if (exec != null)
				exec.disconnect();
		}
	}

	@Accessors
	public static class Sftp implements AutoCloseable {

		private ChannelSftp sftp = null;

		public Sftp(Session session) {
			try {
				// Unlike Ssh and Shell, the sftp channel is connected at once, so transfers can
				// start right after construction.
				sftp = (ChannelSftp) session.openChannel("sftp");
				sftp.connect();
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		@Override
		public void close() throws Exception {
			if (sftp != null)
				sftp.disconnect();
		}

		public byte[] get(String file) {
			try {
				val bos = new ByteArrayOutputStream();
				// Each transfer gets a fresh monitor because the monitor keeps running byte and
				// percent counters.
				val monitor = new SftpProgresssMonitorImpl();
				sftp.get(file, bos, monitor);
				return bos.toByteArray();
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		public void get(String src, String dst) {
			try {
				val monitor = new SftpProgresssMonitorImpl();
				sftp.get(src, dst, monitor);
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		public void put(String file, byte[] content) {
			try {
				val bis = new ByteArrayInputStream(content);
				val monitor = new SftpProgresssMonitorImpl();
				sftp.put(bis, file, monitor);
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		public void put(String src, String dst) {
			try {
				val monitor = new SftpProgresssMonitorImpl();
				sftp.put(src, dst, monitor);
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		public void put(InputStream input, String dst) {
			try {
				val monitor = new SftpProgresssMonitorImpl();
				sftp.put(input, dst, monitor);
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		@Pure
		public ChannelSftp getSftp() {
			return sftp;
		}

		public void setSftp(ChannelSftp sftp) {
			this.sftp = sftp;
		}

	}

	public static class Shell implements AutoCloseable {

		private ChannelShell channel = null;

		public Shell(Session session) {
			try {
				channel = (ChannelShell) session.openChannel("shell");
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		public String exec(
				String[] content
			) {
			return exec(
					content,
					"UTF-8"
				);
		}

		public String exec(
				String[] content,
				String charset
			) {
			try {
				try (
						PipedInputStream pis = new PipedInputStream();
						PipedOutputStream pos = new PipedOutputStream();
						PrintWriter pw = new PrintWriter(pos)
					) {
					// commands written to pw reach the channel's input; its output is read back from pis
					val pipedInput = new PipedInputStream(pos);
					channel.setInputStream(pipedInput);

					val pipedOutput = new PipedOutputStream(pis);
					channel.setOutputStream(pipedOutput);

					channel.connect();

					for (val line : content) {
						pw.println(line);
					}
					// Closing the writer closes pos, so the shell sees end of input after the last
					// line; without this the read below waits for more input.
					pw.close();

					// Reads until the channel closes its output pipe, then decodes all collected
					// bytes in the given charset.
					return IOUtils.toString(pis, charset);
				}
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}

		@Override
		public void close() throws Exception {
			if (channel != null)
				channel.disconnect();
		}

	}

	private Session session = null;

	public JschUtils(
			String host,
			String uname,
			String upass,
			int port
		) {
		this(
				host,
				uname,
				upass,
				port,
				null
			);
	}

	public JschUtils(
			String host,
			String uname,
			String upass,
			int port,
			Hashtable<String, String> sshconfig
		) {
		try {
			val jsch = new JSch();
			val knownHosts = new File(
					System.getProperty("user.home"),
					".ssh" + File.separator + "known_hosts"
				);
			// known_hosts is loaded only when ~/.ssh/known_hosts exists as a regular file.
			if (knownHosts.isFile())
				jsch.setKnownHosts(knownHosts.getPath());
			session = jsch.getSession(
					uname,
					host,
					port
				);
			session.setPassword(upass);
			// Extra session options are applied only when a map is given; the four-argument
			// constructor passes null.
			if (sshconfig != null)
				session.setConfig(sshconfig);
			session.setTimeout(60000000);
			session.connect();

			if (session.isConnected())
				log.info("链接成功");
			else
				log.info("链接失败");
		} catch (Exception ex) {
			log.info(
					"失败",
					ex
				);
			throw Exceptions.sneakyThrow(ex);
		}
	}

	@Override
	public void close() throws Exception {
		// Only the session is disconnected here; wrappers obtained from the factory methods are
		// closed separately.
		if (session != null)
			session.disconnect();
	}

	/**
	 * Each call opens a new channel on the shared session, so every returned wrapper must be
	 * closed on its own.
	 */
	public Ssh Ssh() {
		return new Ssh(session);
	}

	public Sftp Sftp() {
		return new Sftp(session);
	}

	public Shell Shell() {
		return new Shell(session);
	}

}
