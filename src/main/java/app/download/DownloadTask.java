/*
 * Downloads one URL to a file, splitting it into byte-range blocks fetched on separate threads
 * when the server supports ranges and the file is over 2 MB. start() spawns a coordinator thread
 * that learns the size and range support, prepares a temp file, builds or restores the block list,
 * starts a thread per unfinished block, then polls progress every 1600 ms until the active-thread
 * count reaches zero. Block threads share one RandomAccessFile through the synchronized writeBytes
 * and persist their offsets through the synchronized saveState, so an interrupted download can
 * resume from the saved record. The shared finished flag is the stop signal: setState or any
 * failure sets it, and block threads leave their read loops on the next check.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.util.ResourceHelper;
import app.util.CommonUtils;
import app.util.FileUtil;
import app.util.TextUtil;

import com.iapp.app.DownList;
import com.iapp.qwertyuiopasdfghjklz.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DownloadTask {
	/**
	 * Supplies limits (timeout, attempts, block count), directories and the shared runningCount
	 * that start and finishTask adjust under its lock.
	 */
	public DownloadConfig manager = null;
	/**
	 * Used as the notification id, so showNotification and updateNotification replace the same
	 * notification.
	 */
	public int index = 0;
	public java.net.URL url = null;
	// Full target path (folder + baseName)
	public String filePath = null;
	public String fileName = null;
	public String folder = null;
	public String baseName = null;
	/**
	 * Taken from the first response's content length in start; -1 until then.
	 */
	public long totalBytes = -1;
	// Index of the last byte
	public long lastPos = -1;
	/**
	 * Overall byte count, refreshed by the polling loop from computeDownloaded and set to
	 * totalBytes on completion.
	 */
	public long downloaded = 0;
	// Bytes downloaded during the last polling interval
	public int speed = 0;
	// Percentage
	public int progress = 0;
	public String name;
	/**
	 * State code: 1 running, 2 done, 3 stopped, -1 error.
	 */
	public int state = 0;
	/**
	 * Set from manager.maxRetry when blocks are laid out, and decremented by each block thread as
	 * it begins running.
	 */
	public int blockCount = 0;

	/**
	 * Number of live block threads; startBlock increments it on the caller's thread before the new
	 * thread starts, so the polling loop cannot see zero too early.
	 */
	public volatile int activeThreads = 0;
	public long blockSize = 0;
	/**
	 * Doubles as the stop signal read by block threads; also true after any terminal state.
	 */
	public boolean finished = true;
	public boolean notifyEnabled = true;
	/**
	 * Decides between several blocks and a single whole-file block.
	 */
	public boolean rangeSupported = true;

	public Object tag = null;
	public String title = null;
	// Bitmap, resource id or path used as the large notification icon
	public Object icon = null;

	private DecimalFormat sizeFormat = new DecimalFormat(decode("").intern());

	private NotificationManager notificationManager = null;
	private Notification.Builder notificationBuilder = null;

	public RandomAccessFile outputFile;
	/**
	 * Shared by the coordinator and block threads; saveState reads every block's position while
	 * block threads advance them.
	 */
	private ArrayList<Block> blocks = new ArrayList<Block>();
	// File holding the saved block records
	private String tempPath = null;

	/**
	 * filePath is a plain concatenation, so folder must already end with a path separator; a
	 * strUrl that is not a valid URL throws before the task is usable.
	 */
	public DownloadTask(DownloadConfig manager, int index, String strUrl, String folder, String baseName, String fileName, Object tag, String title, Object icon, boolean notify) throws MalformedURLException {
		this.manager = manager;

		this.index = index;
		this.fileName =fileName;
		this.url = new java.net.URL(strUrl);
		this.filePath = folder + baseName;
		this.folder = folder;
		this.baseName = baseName;

		this.tag = tag;
		this.title = title;
		this.icon = icon;
		
		this.notifyEnabled = notify;

		this.finished = false;
	}
	
	/**
	 * Maps each char by its index modulo 4: three positions are XORed with fixed constants and the
	 * fourth is bitwise complemented, so the output has the input's length.
	 */
	private static String decode(String param) {
		StringBuilder sb = new StringBuilder();
		char[] cs = param.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			switch (i % 4) {
			case 0:
				sb.append((char) (cs[i] ^ 0x225ba));
				break;
			case 1:
				sb.append((char) (cs[i] ^ 0x5690e347));
				break;
			case 2:
				sb.append((char) (cs[i] ^ 0x1079da83));
				break;
			default:
				sb.append((char) (~(cs[i])));
				break;
			}
		}
		return sb.toString();
	}

	
	// Writes the records of all blocks to the state file
	private synchronized void saveState() {
		
		// Synchronized because every block thread calls it after a flush; the whole record is
		// rebuilt and overwritten each time, one entry per block with start, end, next write
		// offset and total size, which start parses back on resume.
		StringBuilder sb = new StringBuilder();
		sb.append(decode("").intern());
		for (Block subTask : this.blocks) {
			sb.append(decode("").intern());
			sb.append(subTask.start);
			sb.append(decode("").intern());
			sb.append(subTask.end);
			sb.append(decode("").intern());
			sb.append(subTask.position);
			sb.append(decode("").intern());
			sb.append(subTask.totalSize);
			sb.append(decode("").intern());
		}
		sb.append(decode("").intern());
		FileUtil.writeText(this.tempPath, sb.toString());
	}
	
	private void finishTask(int state) {
		// Records a terminal state and releases this task's slot in manager.runningCount, which
		// start incremented.
		this.state = state;
		this.finished = true;
		synchronized (this.manager) {
			this.manager.runningCount--;
		}
	}

	// Sets the file to the given length
	public static void preallocate(File file, long totalBytes) {
		// Failures to open or resize are only printed, so the caller may later find a file of
		// another length or none; the handle is closed whenever it was opened.
		RandomAccessFile tempRaf = null;
		try {
			tempRaf = new RandomAccessFile(file, decode("").intern());
			tempRaf.setLength(totalBytes);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (tempRaf != null) {
			try {
				tempRaf.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private void scanMedia() {
		// Only existing files whose lower-cased path ends with one fixed suffix are passed to the
		// media scanner.
		File downloadedFile = new File(this.filePath);
		if (downloadedFile.exists() && this.filePath.toLowerCase().endsWith(decode("").intern())) {
			FileUtil.scanMedia(this.manager.context, this.filePath);
		}
	}

	/**
	 * Parses "begin-end/total" from a response header.
	 * 
	 * @param con
	 * @return {begin, end, total}, or null if missing or malformed
	 */
	private long[] parseRangeHeader(HttpURLConnection con) {
		String header = con.getHeaderField(decode("").intern());
		if (header != null) {
			if (header.startsWith(decode("").intern())) {
				// The fixed-length prefix checked above is dropped; a remainder such as
				// "32-64/1000" splits at '/' into total 1000, then at '-' into begin 32 and end
				// 64, and any non-numeric part yields null.
				header = header.substring(5);

				int posFlag = header.indexOf('/');
				if (posFlag != -1) {
					String totalStr = header.substring(posFlag + 1).trim();
					header = header.substring(0, posFlag);

					long begin = -1;
					long end = -1;
					long total = -1;
					posFlag = header.indexOf('-');
					if (posFlag != -1) {
						String beginStr = header.substring(0, posFlag).trim();
						String endStr = header.substring(posFlag + 1).trim();
						try {
							begin = Long.parseLong(beginStr);
							end = Long.parseLong(endStr);
							total = Long.parseLong(totalStr);

							return new long[] { begin, end, total };
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Opens a connection, retrying until a content length is reported.
	 * 
	 * @param begin
	 *            first byte of the range, or -1 for no range
	 * @param end
	 *            last byte of the range, or -1 for no range
	 * @return the connection, or null if all attempts failed
	 */
	private HttpURLConnection openConnection(long begin, long end) {
		// Up to manager.maxQueued attempts; getContentLength sends the request, and a response
		// reporting no length counts as a failed attempt, as does any exception. With maxQueued of
		// zero or less the result is null at once.
		for (int i = 0; i < this.manager.maxQueued; i++) {
			try {
				HttpURLConnection urlCon = (HttpURLConnection) this.url.openConnection();
				// A range is requested only when both bounds are given; both bounds are inclusive.
				if (begin != -1 && end != -1) {
					urlCon.setRequestProperty(decode("").intern(), decode("").intern() + begin + decode("").intern() + end);
				}
				urlCon.setRequestProperty(decode("").intern(), decode("").intern());
				urlCon.setConnectTimeout(this.manager.timeoutMillis);
				urlCon.setRequestProperty(decode("").intern(), this.url.toString());
				urlCon.setRequestProperty(decode("").intern(), decode("").intern());
				urlCon.setRequestProperty(decode("").intern(), decode("").intern());
				urlCon.setRequestProperty(decode("").intern(), decode("").intern());
				if (urlCon.getContentLength() != -1) {
					return urlCon;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	private String formatSize(double byteCount) {
		// Each step divides by 1024 and moves up a unit only when the value exceeds 1024:
		// 5,242,880 bytes gives 5120 in the first unit, then 5 in the second; exactly 1024 stays
		// in the lower unit.
		double floatSize = byteCount / 1024;
		if (floatSize > 1024) {
			floatSize = floatSize / 1024;
			if (floatSize > 1024) {
				floatSize /= 1024;
				return this.sizeFormat.format(floatSize) + decode("").intern();
			}

			return this.sizeFormat.format(floatSize) + decode("").intern();
		}

		return this.sizeFormat.format(floatSize) + decode("").intern();
	}

	
	
	public void showNotification(Context context, String text) {
		// Tapping opens the download list activity, brought to the front rather than stacked.
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(this.manager.context, DownList.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		String tickerText = decode("").intern() + this.title;
		notificationManager = (NotificationManager) context.getSystemService(decode("").intern());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder = new Notification.Builder(context);
		notificationBuilder.setWhen(System.currentTimeMillis()).setTicker(tickerText).setContentTitle(tickerText).setContentText(text).setAutoCancel(true);
		
		// From Android O a notification must name a channel, so one is created and attached here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = decode("").intern();
			NotificationChannel channel = new NotificationChannel(channelId, decode("").intern(), NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
			notificationBuilder.setChannelId(channelId);
	    }
		notificationBuilder.setSmallIcon(R.mipmap.img_iapp);
		// A Bitmap is used directly; a string with one of three prefixes is resolved as a path and
		// loaded; a string matching the pattern is parsed as a resource id; anything else, or no
		// icon, falls back to the app icon.
		if (icon != null) {
			if (icon instanceof Bitmap) {
				notificationBuilder.setLargeIcon((Bitmap) icon);
			}
			else {
				String iconStr = String.valueOf(icon);
				if (iconStr.startsWith(decode("").intern()) || iconStr.startsWith(decode("").intern()) || iconStr.startsWith(decode("").intern())) {
					notificationBuilder.setLargeIcon(ResourceHelper.loadBitmap(context, ResourceHelper.resolvePath(context, iconStr)));
				}
				else if (iconStr.matches(decode("").intern())) {
					notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(iconStr)));
				}
				else {
					notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.img_iapp));
				}
			}
		}
		else {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.img_iapp));
		}
		
		notificationBuilder.setContentIntent(contentIntent);

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification =notificationBuilder.build();
		else
			notification = notificationBuilder.getNotification();
		notificationManager.notify(index, notification);
	}

	public void updateNotification(String text, boolean onlyAlertOnce) {
		// Reuses the builder and manager from showNotification, so that must have run first or
		// this throws NullPointerException.
		notificationBuilder.setContentText(text).setOnlyAlertOnce(onlyAlertOnce);
		
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification =notificationBuilder.build();
		else
			notification = notificationBuilder.getNotification();
		notificationManager.notify(index, notification);
	}

	



	public long computeDownloaded() {
		// Adjacent blocks share one boundary byte, so starting at 1 and adding downloaded - 1 per
		// started block drops the n - 1 shared bytes. For 10,000,000 bytes in 4 blocks, three
		// blocks hold 2,500,001 bytes and one 2,500,000; fully read that gives 1 + 10,000,003 - 4
		// = 10,000,000.
		long result = 1;
		for (Block subTask : this.blocks) {
			if (subTask.downloaded > 0) {
				result += subTask.downloaded - 1;
			}
		}
		return result;
	}

	public void start() {
		// Counts as running immediately; finishTask or the success path at the end of run undoes
		// the increment.
		this.finished = false;
		this.state = 1;
		synchronized (this.manager) {
			this.manager.runningCount++;
		}
		Thread thread = new Thread() {
			
			private String decode(String param) {
				StringBuilder sb = new StringBuilder();
				char[] cs = param.toCharArray();
				for (int i = 0; i < cs.length; i++) {
					switch (i % 4) {
					case 0:
						sb.append((char) (cs[i] ^ 0x15b2d));
						break;
					case 1:
						sb.append((char) (cs[i] ^ 0x32f7218));
						break;
					case 2:
						sb.append((char) (cs[i] ^ 0x672bdf81));
						break;
					default:
						sb.append((char) (~(cs[i])));
						break;
					}
				}
				return sb.toString();
			}
			
			@Override
			public void run() {
				String blockSignature = decode("").intern();
				// This request carries no range; it only learns the length and a range-support
				// header, then is closed.
				HttpURLConnection urlCon = openConnection(-1, -1);
				if (urlCon == null) {
					finishTask(-1);
					return;
				}
				totalBytes = urlCon.getContentLength();
				lastPos = totalBytes-1;
				String headerValue = urlCon.getHeaderField(decode("").intern());
				urlCon.disconnect();
				rangeSupported = true;
				// When the header lacks the expected value, support is confirmed by asking for
				// bytes 32 to 64 and accepting only a response whose range is exactly 32-64 with
				// the same total.
				if (!decode("").intern().equals(headerValue)) {
					// Probe with a small range request
					rangeSupported = false;
					urlCon = openConnection(32, 64);
					if(urlCon!=null){
						long[] range = parseRangeHeader(urlCon);
						urlCon.disconnect();
						if(range!=null && range[0]==32 && range[1]==64 && range[2]==totalBytes)
						rangeSupported = true;
					}
				}

				File destFile = new File(filePath);
				// A file already at the right length is reported done without downloading; one of
				// any other length is deleted and fetched again.
				if (destFile.exists()) {
					if (destFile.length() == totalBytes) {
						finishTask(2);
						downloaded = totalBytes;
						if (notifyEnabled) {
							showNotification(manager.context, decode("").intern());
						}
						

						scanMedia();
						return;
					}
					else {
						destFile.delete();
					}
				}

				// For example 10,000,000 bytes with 4 blocks gives blockSize 2,500,000; any
				// remainder of the division falls to the block starting at 0.
				blockCount = manager.maxRetry;
				blockSize = totalBytes / blockCount;
				File tempFile = new File(manager.downloadDir + fileName + manager.keyPrefix);
				boolean created = false;
				// A temp file already at full length may hold earlier progress and is kept;
				// otherwise it is sized now so blocks can write at any offset.
				if (tempFile.exists() && tempFile.length() == totalBytes) {
					created = true;
				}
				else {
					preallocate(tempFile, totalBytes);
				}

				try {
					outputFile = new RandomAccessFile(tempFile, decode("").intern());
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
					finishTask(-1);
					return;
				}

				blocks.clear();

				tempPath = manager.downloadDir + fileName + manager.keyPrefix + decode("").intern();
				// Several blocks only when ranges work and the file exceeds 2,097,152 bytes.
				if (rangeSupported && totalBytes > 2 * 1024 * 1024) {
					
					// Reuse the saved block records if the temp file already has the full size
					if (created) {
						String blockRecord = FileUtil.readText(tempPath);
						String recordMarker = decode("").intern();
						boolean reuseTempData = false;
						// Each record line must parse fully and carry the same total size; any
						// failure or mismatch switches to a fresh layout. Restored blocks keep
						// their saved position, so their downloaded count starts at position -
						// start.
						if (blockRecord != null && blockRecord.contains(recordMarker)) {
							String[] lines = TextUtil.split(blockRecord, decode("").intern());
							reuseTempData = true;
							for (String line : lines) {
								if (!line.contains(recordMarker) && !line.contains(decode("").intern()))
									continue;
								try {
									long blockStart = Long.parseLong(CommonUtils.substringBetween(line, decode("").intern(), blockSignature));
									long end = Long.parseLong(CommonUtils.substringBetween(line, decode("").intern(), blockSignature));
									long position = Long.parseLong(CommonUtils.substringBetween(line, decode("").intern(), blockSignature));
									long totalSize = Long.parseLong(CommonUtils.substringBetween(line, decode("").intern(), blockSignature));
									if (totalSize != totalBytes) {
										reuseTempData = false;
										break;
									}
									else {
										blocks.add(new Block(blocks.size() + 1, blockStart, end, position, totalSize));
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									reuseTempData = false;
									break;
								}
							}
						}
						else {
							reuseTempData = false;
						}

						if (!reuseTempData) {
							// With lastPos 9,999,999 and blockSize 2,500,000 the blocks are
							// 7,499,999-9,999,999, 4,999,999-7,499,999, 2,499,999-4,999,999 and
							// 0-2,499,999; each end equals the next block's start, so one byte per
							// boundary is fetched twice.
							long blockStart = lastPos;

							// Blocks are laid out from the end of the file backwards
							for (int i = 0; i < blockCount - 1; i++) {
								long end = blockStart;
								blockStart = end - blockSize;
								blocks.add(new Block(blocks.size() + 1, blockStart, end, blockStart, totalBytes));
							}
							// The last block starts at 0
							blocks.add(new Block(blocks.size() + 1, 0, blockStart, 0, totalBytes));
						}
					}
					else {
						// Same backwards layout as above, used when no full-size temp file
						// existed.
						long blockStart = lastPos;

						// Blocks are laid out from the end of the file backwards
						for (int i = 0; i < blockCount - 1; i++) {
							long end = blockStart;
							blockStart = end - blockSize;
							blocks.add(new Block(blocks.size() + 1, blockStart, end, blockStart, totalBytes));
						}
						// The last block starts at 0
						blocks.add(new Block(blocks.size() + 1, 0, blockStart, 0, totalBytes));
					}
					
					// Written before any block starts, so a later resume finds an entry for every
					// block.
					saveState();

					// Blocks whose position is already past their end are skipped inside
					// startBlock.
					for (Block subTask : blocks) {
						subTask.startBlock();
					}
				}
				else {
					// Single block covering the whole file
					Block subTask = new Block(blocks.size() + 1, 0, lastPos, 0, totalBytes);
					blocks.add(subTask);
					
					saveState();

					subTask.startBlock();
				}
				
				if (notifyEnabled) {
					showNotification(manager.context, decode("").intern());
				}
				
				// Poll progress while block threads are running
				while (activeThreads > 0) {
					// Speed is the byte gain over one 1600 ms interval, not per second; progress
					// truncates, so 4,999,999 of 10,000,000 gives 49.
					long last = downloaded;
					try {
						sleep(1600);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					downloaded = computeDownloaded();
					speed = (int) (downloaded - last);
					progress = (int) (downloaded * 100 / totalBytes);
					
					if (notifyEnabled) {
						updateNotification(progress + decode("").intern() + formatSize(speed) + decode("").intern() + formatSize(downloaded) + decode("").intern() + formatSize(totalBytes), true);
					}
				}

				try {
					// Closed in every outcome, before the file is moved or left in place for a
					// resume.
					if (outputFile != null) {
						outputFile.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// finished is still false only when no block failed and no stop was requested;
				// otherwise the temp file and record stay for a later resume and the state becomes
				// 3 unless a block already set -1.
				if (finished) {
					finishTask(state == -1 ? -1 : 3);
					if (notifyEnabled) {
						updateNotification(decode("").intern(), true);
					}
					
					return;
				}

				downloaded = totalBytes;
				
				if (notifyEnabled) {
					updateNotification(decode("").intern(), false);
				}
				
				// If renaming fails the data is copied instead and the temp file removed.
				boolean renamed = tempFile.renameTo(destFile);
				if (!renamed) {
					FileUtil.copyFile(tempFile.getAbsolutePath(), destFile.getAbsolutePath(), true);
					tempFile.delete();
				}
				
				new File(tempPath).delete();

				// Same bookkeeping as finishTask(2), done after the move so state 2 means the
				// final file exists.
				state = 2;
				finished = true;
				synchronized (manager) {
					manager.runningCount--;
				}

				scanMedia();
			}
		};
		// Named with a fixed prefix plus the thread id.
		thread.setName(decode("").intern() + thread.getId());
		thread.start();
	}
	
	/**
	 * 0 resets the task for a fresh start and asks manager.manager to start its monitor; 3 or -2
	 * set finished, which winds down block threads and the polling loop; other values only store
	 * the state.
	 */
	public void setState(int state) {
		this.state = state;
		if(state==0) {
			this.downloaded = 0;
			this.finished = false;
			this.manager.manager.startMonitor();
		}
		else if(state==3 || state==-2) {
			this.finished = true;
		}
	}
	
	// Writes the bytes at the given file offset; on failure the task is marked as failed
	public synchronized boolean writeBytes(byte[] b, long position) {
		// Synchronized because all block threads share one file pointer, so a seek and its write
		// must not interleave across threads; an I/O error fails the whole task so other blocks
		// stop too.
		try {
			outputFile.seek(position);
			outputFile.write(b);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			state = -1;
			finished = true;
			return false;
		}
		return true;
	}

	/**
	 * One inclusive byte range [start, end] of the file, fetched by its own thread beginning at
	 * position.
	 */
	public class Block {
		long start;
		long end;
		// Next offset to write
		long position;
		long downloaded = 0;
		long totalSize;

		public Block(int index, long start, long end, long position, long totalSize) {
			this.start = start;
			this.end = end;
			this.position = position;
			this.totalSize = totalSize;

			// A restored block resumes at position, so bytes before it already count as
			// downloaded; a fresh block starts at 0.
			this.downloaded = position - start;
		}

		private String decode(String param) {
			StringBuilder sb = new StringBuilder();
			char[] cs = param.toCharArray();
			for (int i = 0; i < cs.length; i++) {
				switch (i % 4) {
				case 0:
					sb.append((char) (cs[i] ^ 0x3a5f9));
					break;
				case 1:
					sb.append((char) (cs[i] ^ 0x583ba236));
					break;
				case 2:
					sb.append((char) (cs[i] ^ 0xde259d79));
					break;
				default:
					sb.append((char) (~(cs[i])));
					break;
				}
			}
			return sb.toString();
		}

		public void startBlock() {
			if (position > end)
				return;
			// Counted on the caller's thread before the thread starts, so the coordinator's
			// polling loop never misses it.
			synchronized (DownloadTask.this) {
				activeThreads++;
			}
			Thread thread = new Thread() {
				private String decode(String param) {
					StringBuilder sb = new StringBuilder();
					char[] cs = param.toCharArray();
					for (int i = 0; i < cs.length; i++) {
						switch (i % 4) {
						case 0:
							sb.append((char) (cs[i] ^ 0x2555a));
							break;
						case 1:
							sb.append((char) (cs[i] ^ 0x569feaeb));
							break;
						case 2:
							sb.append((char) (cs[i] ^ 0x454fb84f));
							break;
						default:
							sb.append((char) (~(cs[i])));
							break;
						}
					}
					return sb.toString();
				}
				
				public void run() {
					blockCount--;
					BufferedInputStream inputStream = null;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Requests only the part not yet written, from position to end.
					HttpURLConnection urlCon = openConnection(position, end);
					if (urlCon != null) {
						byte[] buffer = new byte[1024];
						try {
							inputStream = new BufferedInputStream(urlCon.getInputStream());
							// finished is checked before each read of up to 1024 bytes, so a stop
							// or another block's failure ends this loop promptly.
							while (!finished) {
								int readCount = inputStream.read(buffer);
								if (readCount <= 0) {
									break;
								}
								downloaded += readCount;
								bos.write(buffer, 0, readCount);

								// Flush to the file once more than 6 MB is buffered
								int size = bos.size();
								if (size > 6 * 1024 * 1024) {
									boolean status = writeBytes(bos.toByteArray(), position);
									if (status) {
										position += size;
									}
									else {
										bos.reset();
										break;
									}
									bos.close();

									bos = new ByteArrayOutputStream();

									saveState();
								}
							}
							// Write what is left in the buffer
							if (bos.size() > 0 && writeBytes(bos.toByteArray(), position)) {
								position += bos.size();
								bos.close();

								saveState();
							}
						}
						catch (Exception ex) {
							// Any connection or read error fails the whole task by setting
							// finished.
							ex.printStackTrace();
							state = -1;
							finished = true;
						}
					}
					else {
						state = -1;
						finished = true;
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (bos != null) {
						try {
							bos.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						bos = null;
					}
					// Decremented on every exit path, under the same lock as the increment, so the
					// coordinator's loop can end.
					synchronized (DownloadTask.this) {
						activeThreads--;
					}
				}
			};

			thread.setName(decode("").intern() + thread.getId());
			thread.start();
		}
	}
}
