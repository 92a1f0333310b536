/*
 * Logs SFTP progress: init stores the total size, count sums chunks and logs only when the whole
 * percentage rises.
 */
package cool.taomu.ssh;

import com.jcraft.jsch.SftpProgressMonitor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SftpProgresssMonitorImpl implements SftpProgressMonitor {

	private long transfered = 0;
	private long max = 0;
	private long percent = -1;

	@Override
	public boolean count(long count) {
		// With max 200, a 50-byte chunk gives 25%, above the initial -1, so it logs; one more byte
		// still gives 25% and is skipped.
		transfered += count;
		// only log when the completed percentage has advanced
		if (percent >= transfered * 100 / max)
			return true;
		else
			percent = transfered * 100 / max;

		log.info("Completed {} ({}%) out of {}.",
				transfered,
				percent,
				max
			);
		return true;
	}

	@Override
	public void end() {
		log.info("done.");
	}

	@Override
	public void init(
			int op,
			String src,
			String dest,
			long max
		) {
		this.max = max;
		log.info("文件总大小:{}", max);
	}

}
